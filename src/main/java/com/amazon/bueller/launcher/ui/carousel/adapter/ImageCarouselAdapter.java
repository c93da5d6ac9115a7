package com.amazon.bueller.launcher.ui.carousel.adapter;

import com.amazon.bueller.launcher.ui.carousel.view.ICarouselItemView;
import com.amazon.bueller.launcher.util.ObjectCallback;
import com.amazon.bueller.sics.ImageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps a list of identifiers by position and a map from each identifier to its data and every
 * position where it appears. The same identifier may appear at several positions and shares one
 * data value.
 */
public abstract class ImageCarouselAdapter<IdentifierType, DataType, ViewType extends ICarouselItemView> extends CarouselAdapter1D<ViewType> {

    private final List<IdentifierType> mList;
    private final Map<IdentifierType, IdentifierData> mItemMap;
    private final ImageManager mImageManager;

    /**
     * One shared entry per identifier. positions holds every index in mList that carries this
     * identifier, so it must be shifted whenever items before it are inserted or removed.
     */
    private class IdentifierData {
        public DataType data = null;
        public final List<Integer> positions;

        public IdentifierData() {
            positions = new ArrayList<Integer>();
        }
    }

    public ImageCarouselAdapter(List<IdentifierType> list, ImageManager imageManager) {
        mList = new ArrayList<IdentifierType>();
        mItemMap = new HashMap<IdentifierType, ImageCarouselAdapter<IdentifierType, DataType, ViewType>.IdentifierData>();
        mImageManager = imageManager;
        // setList is also called from resetList, so it has to work both when the map is empty and
        // when it already holds data.
        setList(list);
    }

    public ImageManager getImageManager() {
        return mImageManager;
    }

    public IdentifierType getIdentifier(int position) {
        // Out-of-range positions give null instead of throwing, and getItem(IdentifierType) turns
        // that null into a null item.
        return (position >= 0 && position < mList.size()) ? mList.get(position) : null;
    }

    @Override
    public DataType getItem(int position) {
        return getItem(getIdentifier(position));
    }

    public DataType getItem(IdentifierType identifier) {
        DataType item = null;
        if (identifier != null) {
            IdentifierData data = mItemMap.get(identifier);
            if (data != null) {
                item = data.data;
            }
        }
        return item;
    }

    /**
     * @return A list of all positions that an item with the given identifier
     * appears in the carousel
     */
    public List<Integer> getPositions(IdentifierType identifier) {
        if (identifier != null) {
            IdentifierData data = mItemMap.get(identifier);
            if (data != null) {
                // This returns the live positions list rather than a copy, so any change the
                // caller makes also changes the adapter's bookkeeping.
                return data.positions;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items are inserted or
        // removed in front of it.
        return position;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * An identifier with no entry gets one with no positions. That entry holds data but shows
     * nowhere until a position is added, and pruneData treats it as orphaned.
     */
    public void setData(IdentifierType identifier, DataType data) {
        IdentifierData idData = mItemMap.get(identifier);
        if (idData == null) {
            idData = new IdentifierData();
            mItemMap.put(identifier, idData);
        }
        idData.data = data;
        notifyItemUpdated(identifier);
    }

    /*
     * Add item to list and map and notify the item added observers.
     * 
     * @param Position The position where to add the item.
     * @param identifier Identifier of the item.
     * @param data Data of the item.
     */
    public void addItem(int position, IdentifierType identifier, DataType data) {
        // Positions at or after the insertion point are shifted up by one before the new slot is
        // recorded. Otherwise the new index would collide with the old item there. Appending at
        // the end needs no shift.
        if (position < mList.size()) {
            for (IdentifierData idData : mItemMap.values()) {
                for (int i = 0; i < idData.positions.size(); i++) {
                    int p = idData.positions.get(i);
                    if (p >= position) {
                        idData.positions.set(i, p + 1);
                    }
                }
            }
        }

        mList.add(position, identifier);
        addDataSlot(position, identifier);
        // setData runs after addDataSlot so that notifyItemUpdated also covers the newly added
        // position.
        setData(identifier, data);

        notifyItemAdded(position);
    }

    /*
     * Add an item to a carousel at the end of the list.
     * 
     * @param identifier Identifier of the item.
     * @param data Data of the item.
     */
    public void addItem(IdentifierType identifier, DataType data) {
        addItem(mList.size(), identifier, data);
    }

    /*
     * Add items to a carousel and notify dataset changed.
     * 
     * @param position The starting position.
     * @param identifiers List of identifiers.
     */
    public void addItems(int position, Collection<IdentifierType> identifiers) {
        // Every later position shifts by the size of the whole collection. For example, inserting
        // 3 identifiers at position 2 moves an existing position 5 to 8.
        if (position < mList.size()) {
            int dataIncrement = identifiers.size();
            for (IdentifierData data : mItemMap.values()) {
                for (int i = 0; i < data.positions.size(); i++) {
                    int p = data.positions.get(i);
                    if (p >= position) {
                        data.positions.set(i, p + dataIncrement);
                    }
                }
            }
        }
        mList.addAll(position, identifiers);
        for (IdentifierType identifier : identifiers) {
            // Each identifier gets its own consecutive index, starting at the original insertion
            // position.
            addDataSlot(position, identifier);
            position++;
        }

        notifyDataSetChanged();
    }

    /*
     * Add items to a carousel at the end, notify dataset changed.
     * 
     * @param identifiers List of identifiers
     */
    public void addItems(Collection<IdentifierType> identifiers) {
        int position = mList.size();
        // Appending never moves existing positions, so each new identifier simply takes the next
        // index.
        int dataIncrement = 1;
        mList.addAll(identifiers);
        for (IdentifierType id : identifiers) {
            addDataSlot(position, id);
            position += dataIncrement;
        }

        notifyDataSetChanged();
    }

    /*
     * Remove an item at position from a carousel and notify item removed.
     * 
     * @param Position The position of the item to be removed.
     */
    public IdentifierType removeItem(int position) {
        IdentifierType identifier = null;
        if (position >= 0 && position < mList.size()) {
            // removeItemFromList only shifts positions greater than the removed index. The removed
            // index itself is then deleted from this identifier's entry below.
            identifier = removeItemFromList(position);

            IdentifierData data = mItemMap.get(identifier);
            if (data != null) {
                // new Integer is needed here because remove(int) would remove by list index
                // instead of by value.
                data.positions.remove(new Integer(position));
            }

            notifyItemRemoved(position);
        }
        return identifier;
    }

    /*
     * Remove all occurrences of an item from the carousel.
     * 
     * @param Identifier Identifier of the item.
     */
    public void removeItemById(IdentifierType identifier) {
        IdentifierData data = mItemMap.get(identifier);
        if (data != null) {
            // This walks from the back because each removeItem shifts later positions down. Going
            // from the highest index first keeps the indices still to be visited valid.
            for (int i = data.positions.size() - 1; i >= 0; --i) {
                removeItem(data.positions.get(i));
            }
            // The entry itself stays in the map with empty positions, so its data is kept until
            // pruneData or clearData runs.
            data.positions.clear();
        }
    }

    /*
     * Swap an item of the carousel.
     * Remove oldId from the map and replace it with newId but keep the exact same data.
     * 
     * @param oldId the old identifier of the item.
     * @param newId the new identifier of the item.
     */
    public void swapItem(IdentifierType oldId, IdentifierType newId) {
        // Equal identifiers share one map entry, so there is nothing to swap for them.
        if (oldId != newId && (oldId == null || !oldId.equals(newId))) {
            IdentifierData newIdData = mItemMap.get(newId);
            if (newIdData == null) {
                newIdData = new IdentifierData();
                mItemMap.put(newId, newIdData);
            }
            IdentifierData oldIdData = mItemMap.get(oldId);
            if (oldIdData != null) {
                newIdData.data = oldIdData.data;
                for (Integer position : oldIdData.positions) {
                    // Each position in mList is rewritten in place, so the list length and the
                    // other positions do not change.
                    mList.set(position, newId);
                    newIdData.positions.add(position);
                }
                mItemMap.remove(oldId);
            }
        }
    }

    /*
     * Clear all items from the carousel.
     */
    public void clearItems() {
        // The map keeps its data, but every position list is emptied so no stale positions remain.
        for (IdentifierData data : mItemMap.values()) {
            data.positions.clear();
        }
        mList.clear();
        notifyDataSetChanged();
    }

    /*
     * Notify the carousel view that the item needs to be updated.
     * 
     * @param identifier Identifier of the item that needs update.
     */
    public void notifyItemUpdated(IdentifierType identifier) {
        IdentifierData data = mItemMap.get(identifier);
        if (data != null) {
            for (Integer position : data.positions) {
                notifyItemUpdated(position);
            }
        }
    }

    /*
     * Replace list and clear all existing data.
     * 
     * @param newList List of identifiers.
     * @returns <p>True if the list has changed,<br />
     * False if the list is the same.
     */
    public boolean replaceList(List<IdentifierType> newList) {
        return replaceList(newList, true);
    }

    /*
     * Replace list and optionally clear the existing data.
     * 
     * @param newList List of identifiers.
     * @param clearData Flag to clear IdentifierType Data map or not.
     * @returns <p>True if the list has changed,<br />
     * False if the list is the same.
     */
    public boolean replaceList(List<IdentifierType> newList, boolean clearData) {
        boolean listChanged = true;
        // mList is final and set in the constructor, so the null check never succeeds. Only list
        // equality decides whether a reset happens.
        if (mList == null || !mList.equals(newList)) {
            resetList(newList, clearData);
        } else {
            listChanged = false;
        }
        return listChanged;
    }

    /*
     * Reset list and clear all data.
     * 
     * @param newList A list of new identifiers.
     */
    public void resetList(List<IdentifierType> newList) {
        resetList(newList, true);
    }

    /*
     * Reset list and specify whether to keep all matching data or not.
     * 
     * @param newList A list of new identifiers.
     * @param clearData True to clear all data or false to keep all matching data.
     */
    public void resetList(List<IdentifierType> newList, boolean clearData) {
        if (mList != null) {
            if (clearData) {
                mItemMap.clear();
            }
            setList(newList);
            notifyDataSetChanged();
        }
    }

    /*
     * Remove all orphan data.
     * The data is orphan when its list of positions is empty.
     */
    public void pruneData() {
        Iterator<Map.Entry<IdentifierType, IdentifierData>> iterator;
        for (iterator = mItemMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<IdentifierType, IdentifierData> entry = iterator.next();
            if (entry.getValue().positions.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /*
     * Clear all the map data.
     */
    public void clearData() {
        mItemMap.clear();
    }

    /*
     * Set another list of identifiers and set positions
     * 
     * @param list A list of identifiers.
     */
    private void setList(List<IdentifierType> list) {
        // Every entry's positions are cleared before they are rebuilt, so data kept for
        // identifiers no longer in the list ends up with empty positions.
        for (IdentifierData data : mItemMap.values()) {
            data.positions.clear();
        }
        mList.clear();
        mList.addAll(list);

        int position = 0;
        for (IdentifierType identifier : mList) {
            IdentifierData data = mItemMap.get(identifier);
            if (data == null) {
                data = new IdentifierData();
                mItemMap.put(identifier, data);
            }
            // A duplicate identifier collects one position for each occurrence, in ascending
            // order.
            data.positions.add(position++);
        }
    }

    /*
     * Set a callback for notifying the carousel view when the stack data is loaded.
     * By default, onCallback is called immediately.
     * 
     * @param callback Callback for the carouselStack on the view.
     */
    public void setOnStackDataLoadedCallback(ObjectCallback<Void> callback) {
        if (callback != null) {
            // The callback is fired at once and synchronously, with a null argument.
            callback.onCallback(null);
        }
    }

    /**
     * Removes item from mList (but not mItemMap) and
     * fixes up the positions in mItemMap.
     * For internal use only.
     *
     * @param position The position to remove
     * @return The removed item
     */
    private IdentifierType removeItemFromList(int position) {
        IdentifierType identifier = mList.remove(position);

        for (IdentifierData data : mItemMap.values()) {
            for (int i = 0; i < data.positions.size(); i++) {
                int p = data.positions.get(i);
                // Only positions strictly after the removed index are moved down. An entry still
                // holding the removed index is left for the caller to remove.
                if (p > position) {
                    data.positions.set(i, p - 1);
                }
            }
        }
        return identifier;
    }

    /*
     * Add data slot to mItemMap and positions.
     * For internal use only.
     * 
     * @param position The position of the data
     * @param identifier The identifier of the item
     */
    private void addDataSlot(int position, IdentifierType identifier) {
        IdentifierData data = mItemMap.get(identifier);
        if (data == null) {
            data = new IdentifierData();
            mItemMap.put(identifier, data);
        }
        data.positions.add(position);
    }
}
