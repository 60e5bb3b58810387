/*
 * Mutable holder for one page number; the public field can be reassigned at any time.
 */
package CyvaBex.coroutines;

public final class PageNumber {
    public int page;

    public PageNumber(int page){
        this.page = page;
    }
}
