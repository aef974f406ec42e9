/*
 * Plain holder for a number and two lists. The no-argument constructor leaves the number at 0 and
 * both lists null.
 */
package dorrarix.appstats.model;

import java.util.List;

public class Version {
    int mNumber;
    List<Object> mListUp;
    List<Object> mListDown;

    public Version() {

    }

    /**
     * Stores the caller's list objects rather than copies, so later changes to those lists show
     * through the getters.
     */
    public Version(int number, List<Object> listUp, List<Object> listDown) {
        this.mNumber = number;
        this.mListUp = listUp;
        this.mListDown = listDown;

    }

    public int getNumber() {
        return mNumber;
    }

    public void setNumber(int number) {
        this.mNumber = number;
    }

    public List<Object> getListUp() {
        return mListUp;
    }

    public void setListUp(List<Object> listUp) {
        this.mListUp = listUp;
    }

    public List<Object> getListDown() {
        return mListDown;
    }

    public void setListDown(List<Object> listDown) {
        this.mListDown = listDown;
    }
}
