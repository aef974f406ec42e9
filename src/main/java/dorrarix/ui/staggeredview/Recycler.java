package dorrarix.ui.staggeredview;

/**
 * Recycler a Container can be given (Container.setRecycler).
 */
public class Recycler {
}
