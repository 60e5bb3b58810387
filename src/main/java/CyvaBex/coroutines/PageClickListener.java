package CyvaBex.coroutines;

/**
 * Receives the clicked page number; ReorderPageClickHandler implements it.
 */
public interface PageClickListener {
    void onPageClick(int pageNumber);
}
