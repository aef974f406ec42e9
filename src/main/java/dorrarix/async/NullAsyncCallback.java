/*
 * A do-nothing AsyncCallback that ignores both outcomes; build() hands out one shared instance
 * cast to any element type.
 */
package dorrarix.async;

public class NullAsyncCallback<T> implements AsyncCallback<T> {

	public static final NullAsyncCallback<?> INSTANCE = new NullAsyncCallback<Object>();
	
	@Override
	public void onSuccess(T result) {
	}

	@Override
	public void onFailure(Throwable e) {
	}

	/**
	 * The unchecked cast cannot fail at use, since neither method reads its argument.
	 */
	@SuppressWarnings("unchecked")
	public static <T> AsyncCallback<T> build() {
		return (AsyncCallback<T>) INSTANCE;
	}

}
