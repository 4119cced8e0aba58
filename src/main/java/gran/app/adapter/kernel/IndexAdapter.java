package gran.app.adapter.kernel;

import gran.exception.GranException;

import java.util.ArrayList;

/**
 * Kernel adapter that keeps the full-text index of tasks.
 * Driven by {@link gran.app.adapter.kernel.index.IndexAdapterManager}. The single-task
 * operations declare no checked exception, as their manager wrappers declare none.
 */
public interface IndexAdapter {

    /**
     * Prepares the adapter for use.
     * @return true if the adapter is ready
     */
    public boolean init();

    /**
     * @return a short description of the adapter
     */
    public String getDescription();

    /**
     * Builds the index of all tasks.
     */
    public void indexImpl() throws GranException;

    /**
     * Searches the index.
     * @param word words to look for
     * @param keyword extra keyword
     * @param ret result of the previous adapter
     * @return the hits
     */
    public ArrayList searchImpl(String word, String keyword, ArrayList ret) throws GranException;

    /**
     * Replaces the index entry of a task.
     * @param id task id
     */
    public void reIndexTaskImpl(String id);

    /**
     * Adds a task to the index.
     * @param id task id
     */
    public void indexTaskImpl(String id);

    /**
     * Removes a task from the index.
     * @param id task id
     */
    public void deleteTaskImpl(String id);

    /**
     * Escapes the characters that have a meaning in a query.
     * @param s text
     * @return escaped text
     */
    public String checkLuceneCharacterImpl(String s) throws GranException;
}
