package de.garverex.riwajump.model.search;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a collection of {@link SearchModel}s.
 */
@XStreamAlias("searchcol")
public class SearchCollectionModel extends JumpModel implements Serializable, Iterable<SearchModel> {

    private static final long serialVersionUID = 1L;

    /**
     * The internal list of {@link SearchModel}s.
     */
    @XStreamAlias("searchlist")
    private List<SearchModel> lstSearch = new ArrayList<SearchModel>();

    @Override
    public SearchCollectionModel clone() throws CloneNotSupportedException {
        // A fresh list is built so that adding to or removing from the copy leaves the original
        // unchanged. Each search is copied as well.
        SearchCollectionModel clonedModel = (SearchCollectionModel) super.clone();

        clonedModel.lstSearch = new ArrayList<SearchModel>();

        for(SearchModel searchModel : lstSearch){

            clonedModel.lstSearch.add(searchModel.clone());
        }

        return clonedModel;
    }

    public Iterator<SearchModel> iterator() {

        return lstSearch.iterator();
    }

    public int size() {

        return lstSearch.size();
    }

    public boolean isEmpty() {

        return lstSearch.isEmpty();
    }

    /**
     * Returns the SearchModel at the given index.
     * 
     * @param index the index of the SearchModel to return
     * @return a SearchModel in this list
     */
    public SearchModel get(int index){

        return lstSearch.get(index);
    }

    /**
     * Returns the SearchModel with the given name or <code>null</code> if there is none.
     * 
     * @param name the name of the SearchModel to search
     * @return the SearchModel or <code>null</code> if none with the same name is in this list.
     */
    public SearchModel getByName(String name) {
        for (SearchModel currSearch : lstSearch) {
            // The first search with a matching name wins. A search whose name is null throws
            // NullPointerException, while a null argument simply finds nothing.
            if (currSearch.getName().equals(name)) {
                return currSearch;
            }
        }

        return null;
    }

    /**
     * Returns the internal list of searches. Changes to this list will be added to the collection where this bean
     * belongs. 
     * 
     * @return the internal {@link SearchModel} bean.
     */
    public List<SearchModel> getInternalList() {
        // Changes through this list fire no events and skip sorting.
        return lstSearch;
    }

    /**
     * Adds a collection of {@link SearchModel} to the internal List.
     * 
     * @param scm the model with the searches. Nothing is added if it is <code>null</code>.
     */
    public void addSearches(SearchCollectionModel scm) {
        if (scm != null) {
            // The same SearchModel instances end up in both collections; they are not copied. The
            // list is not sorted afterwards.
            lstSearch.addAll(scm.lstSearch);

            // Listeners must match this exact event name.
            fireModelChanged("seraches_addall", scm);
        }
    }

    /**
     * Adds a {@link SearchModel} to the internal list and returns it's index or <code>-1</code>
     * if the adding failed.
     * 
     * @param aModel the model to add
     * @return <code>-1</code> if adding the model failed or else the index of the model in the internal list.
     */
    public int addSearch(SearchModel aModel) {

        if (lstSearch.add(aModel)) {

            // Sorting happens before indexOf, so the returned index is the sorted position. For
            // example, adding "B" to [A, C] returns 1.
            sortList();

            fireModelChanged("searches_add", aModel);

            return lstSearch.indexOf(aModel);
        }

        // if adding the search fails
        return -1;
    }

    /**
     * Adds a new {@link SearchModel} to the list.
     * 
     * @param index
     *            the index where the item will be placed.
     * @param searchModel
     *            The new SearchModel.
     */
    public void addSearch(int index, SearchModel searchModel) {

        // The list is not sorted here, so the caller's position is kept. The index must be in the
        // range 0 to size(); otherwise an IndexOutOfBoundsException is thrown.
        lstSearch.add(index, searchModel);

        fireModelChanged("searches_add", searchModel);
    }

    /**
     * Replaces an existing search with another one.
     * 
     * @param oldSearch the {@link SearchModel} to be replaced.
     * @param newSearch a {@link SearchModel} instance. This object must not be contained in the list!
     */
    public void replaceSearch(SearchModel oldSearch, SearchModel newSearch) {

        // If oldSearch is absent, nothing changes and newSearch is not added. The replacement
        // lands at its sorted position, not at the old index.
        if (lstSearch.contains(oldSearch)) {

            removeSearch(oldSearch);

            addSearch(newSearch);
        }
    }

    /**
     * Removes a {@link SearchModel} from the internal list and returns <code>true</code>,
     * if it was found and removed.
     * 
     * @param aModel the {@link SearchModel} to remove.
     */
    public boolean removeSearch(SearchModel aModel) {

        if (lstSearch.remove(aModel)) {

            fireModelChanged("searches_remove", aModel);

            return true;
        }

        // If the search model was not found.
        return false;
    }

    /**
     * Removes all {@link SearchModel} elements in this collection.
     */
    public void clearSearch() {

        lstSearch.clear();

        // No payload is sent with a clear event.
        fireModelChanged("searches_clear", null);
    }

    /**
     * Sorts the list.
     */
    public void sortList() {

        // Searches are sorted by name through SearchModel.compareTo, and equal names keep their
        // order. A null name throws NullPointerException.
        Collections.sort(lstSearch);
    }
}
