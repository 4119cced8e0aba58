package gran.app.slider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Splits a list of items into pages of a fixed size and hands out one page.
 * Pages are numbered from 1; setPage clamps the number into 1..getPageCount().
 * The id, keyword and sort order are kept only to tell the caller what the list was built for.
 */
public class Slider implements Serializable {

    private ArrayList items;
    private int pageSize;
    private int page = 1;
    private String id;
    private String keyword;
    private String sortorder;

    /**
     * @param items the whole list, in display order (its iteration order is kept)
     * @param pageSize items per page; values below 1 put everything on one page
     * @param id id of the object the list belongs to (task or manager user)
     * @param keyword search keyword the list was built with, or null
     * @param order sort order the list was built with, or null
     */
    public Slider(Collection items, int pageSize, String id, String keyword, String order) {
        this.items = items != null ? new ArrayList(items) : new ArrayList();
        this.pageSize = pageSize > 0 ? pageSize : Math.max(this.items.size(), 1);
        this.id = id;
        this.keyword = keyword;
        this.sortorder = order;
    }

    /**
     * Selects the current page.
     * @param page page number; below 1 gives the first page, beyond the last gives the last one
     */
    public void setPage(int page) {
        if (page > getPageCount())
            page = getPageCount();
        if (page < 1)
            page = 1;
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    /**
     * @return number of pages, at least 1 (an empty list has one empty page)
     */
    private int getPageCount() {
        int count = (items.size() + pageSize - 1) / pageSize;
        return count < 1 ? 1 : count;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getSortorder() {
        return sortorder;
    }

    /**
     * @return the items of the current page
     */
    public ArrayList getCol() {
        int from = (page - 1) * pageSize;
        int to = Math.min(from + pageSize, items.size());
        if (from >= to)
            return new ArrayList();
        return new ArrayList(items.subList(from, to));
    }
}
