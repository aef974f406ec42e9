/*
 * Keeps its own list of FragmentHolder entries alongside the FragmentManager back stack, to show,
 * hide and pop CoreFragments in one container layout. Each fragment's unique id serves as its
 * transaction tag and back-stack name. setFragment either adds a new fragment on top, hiding the
 * current top, or pops both stacks back to one already there. onBackPressed removes the top holder
 * and recurses past entries it should skip until it finds one to show. The drawer helper, if set,
 * gets the unique id of the fragment that becomes current.
 */
package dorrarix.appstats;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import dorrarix.appstats.activities.CoreActivity;
import dorrarix.appstats.fragments.CoreFragment;
import dorrarix.appstats.fragments.DashboardFragment;
import dorrarix.appstats.slidingmenu.DrawerHelper;
import dorrarix.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class FragmentStackHelper
{
    /**
     * Created lazily by setFragment or addFragment; the last element is the top, and null or empty
     * both mean there is no top.
     */
    protected List<FragmentHolder> mHolderStack;
    protected FragmentManager mFragmentManager;
    protected DrawerHelper mDrawerHelper;
    protected int mLayoutId;

    public FragmentStackHelper(FragmentManager fragmentManager, DrawerHelper drawerHelper,
                               int layoutId)
    {
        mFragmentManager = fragmentManager;
        mDrawerHelper = drawerHelper;
        mLayoutId = layoutId;
    }

    /**
     * A fragment that is neither attached nor in the holder list is added on top with a back-stack
     * entry. Otherwise the manager pops back to the entry named by its tag, with flags 0 keeping
     * that entry, and the holders above it are removed. If the fragment is still attached it is
     * shown and notified; if not, its own holder is dropped too and it is put back with replace.
     */
    public void setFragment(final CoreFragment fragment)
    {
        if (mHolderStack == null)
        {
            mHolderStack = new ArrayList<FragmentHolder>();
        }
        setUniqueIdToDrawer(fragment);
        L.d("isFragmentAdded :%s", fragment.isAdded());
        if (!fragment.isAdded() && !isFragmentInStack(fragment))
        {
            hideTopFragment();
            addFragment(fragment, false);
        }
        else
        {
            String name = getTag(fragment);
            mFragmentManager.popBackStackImmediate(name, 0);
            popHolderStackTill(fragment, fragment.isAdded() ? false : true);

            if (fragment.isAdded())
            {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.show(fragment);
                transaction.commit();
                fragment.onVisible();
                mFragmentManager.executePendingTransactions();
                L.d("Visible - holder:%s managerEntry:%s holder:%s", fragment.getUniqueId(),
                        new Object[]{mFragmentManager.getBackStackEntryCount(), mHolderStack.size()});
            }
            else
            {
                addFragment(fragment, true);
            }
        }
        // Runs the commits above synchronously, so the manager's state matches the holder list
        // when this returns.
        mFragmentManager.executePendingTransactions();
    }

    /**
     * Returns top fragment from holder stack
     */
    public CoreFragment getTopFragment()
    {
        // Throws NullPointerException when the holder list is null or empty, because getTopHolder
        // then returns null.
        return getTopHolder().getFragment();
    }

    /**
     * Acts only on a fragment that is not attached. Without isReplace it adds to the container and
     * records a back-stack entry; with isReplace it replaces the container's contents and records
     * none. Adding a HOME fragment marks every DashboardFragment holder as removed, so back
     * navigation skips those. Returns the fragment it was given.
     */
    private CoreFragment addFragment(CoreFragment fragment, boolean isReplace)
    {
        if (mHolderStack == null)
        {
            mHolderStack = new ArrayList<FragmentHolder>();
        }
        CoreFragment coreFragment = fragment;
        if (!fragment.isAdded())
        {
            L.d("Before adding - holder:%s managerEntry:%s holder:%s", fragment.getUniqueId(),
                    new Object[]{mFragmentManager.getBackStackEntryCount(), mHolderStack.size()});
            String tag = getTag(fragment);
            hideTopFragment();
            FragmentTransaction  transaction = mFragmentManager.beginTransaction();
            if (isReplace)
            {
                transaction.replace(mLayoutId, fragment, tag);
            }
            else
            {
                transaction.add(mLayoutId, fragment, tag);
                transaction.addToBackStack(tag);
            }
            FragmentHolder holder = new FragmentHolder(fragment);

            if (fragment.getType() == FragmentType.HOME)
            {
                for (FragmentHolder item : mHolderStack)
                {
                    if (item.getFragment() instanceof DashboardFragment)
                    {
                        item.setRemoved();
                    }
                }
            }
            mHolderStack.add(holder);
            transaction.commit();
            L.d("Added fragment - fragmentUid:%s Entry:%s holder:%s", fragment.getUniqueId(),
                    new Object[]{mFragmentManager.getBackStackEntryCount(), "" + mHolderStack.size()});
        }
        else
        {
            L.e("Something gose wrong! already added fragment");
        }
        return coreFragment;
    }

    public void onBackPressed(CoreActivity coreActivity)
    {
        // With no holders, or only one, the activity finishes instead of popping.
        if (mHolderStack == null || mHolderStack.size() == 1)
        {
            coreActivity.finish();
            return;
        }
        FragmentHolder fholder = getTopHolder();
        if (fholder != null)
        {
            mHolderStack.remove(fholder);
            CoreFragment lastFragment = fholder.getFragment();
            FragmentType lastFType = lastFragment.getType();
            removeFragment(lastFragment);
            FragmentHolder lfholder = getTopHolder();
            if (lfholder != null)
            {
                // A new top that is no longer attached is discarded by recursing, which removes
                // its holder in turn.
                if (!lfholder.getFragment().isAdded())
                {
                    onBackPressed(coreActivity);
                    return;
                }
                FragmentType fType = lfholder.getFragment().getType();
                // Keeps popping when the new top is a CHILD, was marked removed by a HOME add, or
                // is a PARENT reached from anything but a CHILD; e.g. backing out of a CHILD onto
                // its PARENT stops here and shows the PARENT.
                if (lfholder.getFragment().isAdded() &&
                        (fType == FragmentType.CHILD || (lfholder.isRemoved()) || (fType == FragmentType.PARENT &&
                                lastFType != FragmentType.CHILD)))
                {
                    onBackPressed(coreActivity);
                    return ;
                }
                else if(lfholder.getFragment().isAdded())
                {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    transaction.show(lfholder.getFragment());
                    transaction.commit();
                    setUniqueIdToDrawer(lfholder.getFragment());
                    return ;
                }
                else
                {
                    coreActivity.superBackPress();
                }
            }
            else
            {
                coreActivity.finish();
            }
        }
        else
        {
            coreActivity.finish();
            L.d("Holder is null");
            return;
        }
    }

    public void removeFragment(CoreFragment fragment)
    {
        if (fragment != null)
        {
            fragment.onHidden();
            L.d("Remove fragment:%s", fragment.getUniqueId(), new Object[0]);
            mFragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Matches by unique id, not by instance, so another instance with the same id counts as in the
     * stack.
     */
    protected boolean isFragmentInStack(CoreFragment fragment)
    {
        if (mHolderStack != null)
        {
            for (FragmentHolder holder : mHolderStack)
            {

                if (holder.getFragment().getUniqueId().equals(fragment.getUniqueId()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    protected void hideTopFragment()
    {
        if (mHolderStack != null && mHolderStack.size() >0)
        {
            FragmentHolder holder = getTopHolder();
            holder.getFragment().onHidden();
            CoreFragment fragment = getTopHolder().getFragment();
            hideFragment(fragment);
        }
    }

    public void hideFragment(CoreFragment fragment)
    {
        if (fragment != null)
        {
            mFragmentManager.beginTransaction().hide(fragment).commit();
            fragment.onHidden();
        }
    }

    public FragmentHolder getTopHolder()
    {
        return mHolderStack != null && mHolderStack.size() > 0 ? mHolderStack.get(mHolderStack.size() - 1)
                : null;
    }

    protected void setUniqueIdToDrawer(CoreFragment fragment)
    {
        if (mDrawerHelper != null)
        {
            mDrawerHelper.setSelectedFragmentUID(fragment.getUniqueId());
        }
    }

    /**
     * Walks from the top down. Every holder whose tag differs from the target's is removed from
     * the manager and the list. The walk stops at the first match, which leaves the list only when
     * isRemoveFragement is true. With no match, every holder is removed; e.g. [A, B, C] popped
     * till A with false leaves [A].
     */
    public void popHolderStackTill(CoreFragment fragment, boolean isRemoveFragement)
    {
        if (mHolderStack != null)
        {
            ListIterator<FragmentHolder> it = mHolderStack.listIterator(mHolderStack.size());
            while (it.hasPrevious())
            {
                FragmentHolder holder = it.previous();
                CoreFragment hFragment = holder.getFragment();
                if (!getTag(hFragment).equals(getTag(fragment)))
                {
                    removeFragment(hFragment);
                    it.remove();
                }
                else
                {
                    if (isRemoveFragement)
                    {
                        it.remove();
                    }
                    return;
                }
            }
        }
    }

    /**
     * The unique id is both the fragment tag and the back-stack name, so ids must differ across
     * the stack for popBackStackImmediate and the holder matching to agree.
     */
    public String getTag(CoreFragment fragment)
    {
        return fragment.getUniqueId();
    }

    /**
     * Role of a fragment in back navigation, read by addFragment and onBackPressed; toString gives
     * the lowercase label.
     */
    public enum FragmentType
    {
        HOME ("home"),
        PARENT ("parent"),
        CHILD ("child"),
        APPS ("apps");

        private final String name;

        FragmentType(String s)
        {
            name = s;
        }

        /**
         * Compares against the label, so CHILD.equalsName("child") is true and a null name gives
         * false.
         */
        public boolean equalsName(String otherName)
        {
            return (otherName == null) ? false : name.equals(otherName);
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    public interface BackPressListener
    {
        public void onBackPress();
    }
    /**
     * Wraps one stacked fragment with a removed flag, which addFragment sets when a HOME fragment
     * arrives and which makes onBackPressed skip the entry.
     */
    protected class FragmentHolder
    {
        private CoreFragment mmFragment;
        private boolean mmIsRemoved;
        private boolean mmIsSingleLevel;

        public FragmentHolder(CoreFragment fragment)
        {
            this.mmFragment = fragment;
            mmIsRemoved = false;
        }

        public void setRemoved()
        {
            mmIsRemoved = true;
        }

        public void setSingleLevel()
        {
            mmIsSingleLevel = true;
        }

        public boolean isSingleLevel()
        {
            return mmIsSingleLevel;
        }

        public boolean isRemoved()
        {
            return mmIsRemoved;
        }

        public CoreFragment getFragment()
        {
            return mmFragment;
        }

        /**
         * Compares the fragment's simple class name exactly with each given name: true on the
         * first match, false for an empty list.
         */
        public boolean isFragmentMatch(List<String> classNames)
        {
            String simpleName = mmFragment.getClass().getSimpleName();
            boolean isEquals = false;
            for(String name : classNames)
            {
                if (name.equals(simpleName))
                {
                    return true;
                }
            }
            return isEquals;
        }

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Fragment : " + mmFragment.getUniqueId());
            sb.append(" - isRemoved :" +isRemoved());
            return sb.toString();
        }
    }
}
