package CyvaBex.coroutines;

/**
 * Receives the clicked page number; PageReorderHandler implements it.
 */
public interface PageClickListener {
    void onPageClick(int pageNumber);
}
