package com.amazon.bueller.launcher.ui.carousel.adapter;

import android.content.Context;
import android.view.View;

import com.amazon.bueller.launcher.ui.carousel.CarouselView;
import com.amazon.bueller.launcher.ui.carousel.view.ICarouselItemView;
import com.amazon.bueller.launcher.util.UserNavigationTracker;
import com.amazon.bueller.sics.ImageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This carousel adapter retrieves item content in pages
 * e.g. as opposed to up front 
 */
public abstract class PagingCarouselAdapter<IdentifierType, DataType, ViewType extends ICarouselItemView> extends ImageCarouselAdapter<IdentifierType, DataType, ViewType> {

    protected final Context mContext;
    /**
     * Holds one flag per page, true once that page's identifiers have been requested. Its size is
     * meant to match getNumPages().
     */
    private final ArrayList<Boolean> mRequestedPages = new ArrayList<Boolean>();
    private int mPageSize;
    private int mPagePrefetchCount;
    private boolean mAlreadyRequesting;
    private final List<IdentifierType> mPendingRequestItems;
    private boolean mReloadItemsOnShow = true;

    public PagingCarouselAdapter(Context context, List<IdentifierType> list,
                                 ImageManager imageManager, int pageSize,
                                 int pagePrefetchCount) {
        super(list, imageManager);
        mContext = context;
        mPageSize = pageSize;
        mPagePrefetchCount = pagePrefetchCount;
        mAlreadyRequesting = false;
        mPendingRequestItems = new ArrayList<IdentifierType>();
        resetRequestedPages();
    }

    @Override
    public boolean replaceList(List<IdentifierType> newList) {
        boolean listChanged = super.replaceList(newList);
        if (listChanged) {
            resetRequestedPages();
            // Jumping to position 0 requests the first page and its prefetch pages for the new
            // list.
            setPosition(0);
        }
        return listChanged;
    }

    @Override
    public void resetList(List<IdentifierType> newList) {
        super.resetList(newList);
        resetRequestedPages();
        setPosition(0);
    }

    @Override
    public void resetList(List<IdentifierType> newList, boolean clearData) {
        super.resetList(newList, clearData);
        resetRequestedPages();
        setPosition(0);
    }

    @Override
    public IdentifierType removeItem(int position) {
        List<IdentifierType> idsToRequest = new ArrayList<IdentifierType>();
        int pages = getNumPages();
        int start = getPage(position);

        // Removing an item pulls the first item of each following page back by one. Where a
        // requested page is followed by an unrequested one, the item that will slide onto the
        // requested page is asked for now, using indices from before the removal.
        for (int p = start; p + 1 < pages; ++p) {
            if (p + 1 < mRequestedPages.size() &&
                    mRequestedPages.get(p) && !mRequestedPages.get(p + 1)) {
                idsToRequest.add(getIdentifier(getPageStartIndex(p + 1)));
            }
        }

        IdentifierType identifier = super.removeItem(position);
        // Removing at most one item can drop at most one page, so one trailing flag is removed.
        if (mRequestedPages.size() > getNumPages()) {
            mRequestedPages.remove(mRequestedPages.size() - 1);
        }

        // This may issue an empty request, unlike setPosition, which skips empty lists.
        requestItemData(idsToRequest);

        return identifier;
    }

    /**
     * Informs the parent class to add the new item, and updates
     * mRequestedPages to reflect the added item
     */
    @Override
    public void addItem(int position, IdentifierType identifier, DataType data) {
        super.addItem(position, identifier, data);
        addRequestedPagesForAddedItem(position, data != null);
    }

    /**
     * Informs the parent class to add the new items, and updates
     * mRequestedPages to reflect the added items
     */
    @Override
    public void addItems(int position, Collection<IdentifierType> identifiers) {
        super.addItems(position, identifiers);
        for (IdentifierType identifier : identifiers) {
            // Each identifier is treated as a separate single insert with no data yet. The page
            // count is recomputed on every pass even though the base class has already added them
            // all.
            addRequestedPagesForAddedItem(position, false);
            position++;
        }
    }

    @Override
    public void clearItems() {
        super.clearItems();
        resetRequestedPages();
    }

    @Override
    public void onShow(CarouselView carouselView) {
        if (mReloadItemsOnShow) {
            resetRequestedPages();
        }

        int pos = carouselView.getSelectedItemPosition();
        if (pos >= 0 && pos < getCount()) {
            setPosition(pos);
        }
    }

    protected void resetRequestedPages() {
        mRequestedPages.clear();
        int pages = getNumPages();
        for (int i = 0; i < pages; ++i) {
            mRequestedPages.add(false);
        }
    }

    /**
     *
     * @param position The position at which an item will be added to the carousel
     * @param addedItemHasData Whether or not the data of the new item at start is already set
     */
    private void addRequestedPagesForAddedItem(int position,
                                               boolean addedItemHasData) {
        int oldNumPages = mRequestedPages.size();
        int pageOfAddedItem = getPage(position);

        // Iterate over previously existing pages, updating them if the addedItem
        // does not appear in them, and setting newItemOnPageHasData to the original
        // state of the item at the last index on each page as that data may need to
        // be propagated forward
        boolean newItemOnPageHasData = addedItemHasData;
        for (int p = pageOfAddedItem; p < oldNumPages; ++p) {
            // Insertion pushes the last item of each page onto the next page. A page stays
            // requested only if the item that moved onto it was requested.
            boolean itemMovingToNextPageHasData = mRequestedPages.get(p);
            if (!newItemOnPageHasData) {
                mRequestedPages.set(p, false);
            }
            newItemOnPageHasData = itemMovingToNextPageHasData;
        }

        // Compute the number of pages in the resized list
        // and initialize 'requested' page data for any
        // new pages that have been created as a result of
        // the added items
        int numPagesRequired = getNumPages();
        for(int p = oldNumPages; p < numPagesRequired; ++p) {
            // If the item was inserted on an old page, the new page takes the
            // state of the item pushed onto it from the last old page
            if (pageOfAddedItem < oldNumPages) {
                // The last old page's overflow item fills the new page, and it carries that item's
                // requested state.
                mRequestedPages.add(newItemOnPageHasData);
            // Otherwise, if this page was entirely created as a result of the
            // added items and the added item is the first item on the page,
            // mark the page's requested state as addedItemHasData
            } else if (position == getPageStartIndex(p)) {
                mRequestedPages.add(addedItemHasData);
            // Else, the page was entirely created as a result of the added items,
            // and the added items do not start on this page, so mark this as
            // unrequested
            } else {
                mRequestedPages.add(false);
            }
        }
    }

    private int getNumPages() {
        int pages = 0;
        if (mPageSize > 0) {
            // Ceiling division. For example, 25 items with a page size of 10 gives 3 pages. A page
            // size of 0 or less gives no pages.
            pages = getCount() / mPageSize + (getCount() % mPageSize != 0 ? 1 : 0);
        }
        return pages;
    }

    private int getPage(int pos) {
        // No guard is needed here because the page size is assumed positive. A page size of 0
        // would throw ArithmeticException.
        return pos / mPageSize;
    }

    private int getPageLength(int page) {
        // The last page holds the remainder. For example, 25 items with a page size of 10 gives a
        // last page of length 5.
        return (page == (getNumPages() - 1)) ? (getCount() - mPageSize * page) : mPageSize;
    }

    private int getPageStartIndex(int page) {
        return mPageSize * page;
    }

    private int getPageEndIndex(int page) {
        return (mPageSize * page) + getPageLength(page);
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int size) {
        mPageSize = size;
        // Page boundaries move with the size, so every earlier requested flag becomes meaningless.
        resetRequestedPages();
    }

    public int getPagePrefetchCount() {
        return mPagePrefetchCount;
    }

    public void setPagePrefetchCount(int prefetchCount) {
        mPagePrefetchCount = prefetchCount;
    }

    // Updates requested pages based on given pos.  If a page changes from not requested
    // to requested, collects item requests for all identifiers on that page
    public void setPosition(int pos) {
        // Position 0 on an empty list is accepted and does nothing, so callers can reset without
        // checking for emptiness.
        if (pos != 0 || getCount() != 0) {
            if (pos < 0 || pos >= getCount()) {
                throw new IllegalArgumentException(
                        "Invalid position " + pos + " given to ItemListCarouselAdapter.setPosition");
            }

            int pages = getNumPages();
            int currentPage = getPage(pos);
            // Requests the current page plus mPagePrefetchCount pages on each side, clamped to the
            // valid range. For example, page 5 with a prefetch count of 2 covers pages 3 through
            // 7.
            int startPage = Math.max(0, currentPage - mPagePrefetchCount);
            int endPage = Math.min(currentPage + mPagePrefetchCount, pages - 1);

            // After inserts that did not update the flags, the flags may be too few. Resetting
            // discards every earlier requested state so that they are all asked for again.
            if (endPage >= mRequestedPages.size()) {
                // endPage exceeded mRequestedPages size,
                // Regenerate mRequestedPages
                resetRequestedPages();
            }

            List<IdentifierType> idsToRequest = new ArrayList<IdentifierType>();
            for (int i = startPage; i <= endPage; ++i) {
                if (!mRequestedPages.get(i)) {
                    for (int j = getPageStartIndex(i); j < getPageEndIndex(i); ++j) {
                        idsToRequest.add(getIdentifier(j));
                    }
                    // The page is marked before the request goes out, so a page is never requested
                    // twice unless the flags are reset.
                    mRequestedPages.set(i, true);
                }
            }

            if (!idsToRequest.isEmpty()) {
                requestItemData(idsToRequest);
            }
        }
    }

    @Override
    public void onCarouselItemSelected(CarouselView<?> carouselView, View v, int position) {
        super.onCarouselItemSelected(carouselView, v, position);
        // A negative selection from the view is clamped to 0, which setPosition accepts only for
        // an empty list or a list with items.
        setPosition(Math.max(0, position));
        UserNavigationTracker.getInstance()
            .reportUserNavigated(UserNavigationTracker.NavigationSize.MINOR);
    }

    // Don't call this method directly, use requestItemData instead
    protected abstract void requestItemDataImpl(List<IdentifierType> listOfIdsToRequest);

    // Pass a list of ids to request to this method
    protected void requestItemData(List<IdentifierType> listOfIdsToRequest) {

        // Reentrant calls made from inside requestItemDataImpl are queued rather than nested. The
        // outer call drains them afterwards.
        if (mAlreadyRequesting) {
            mPendingRequestItems.addAll(listOfIdsToRequest);
            // The requestItemDataImpl can potentially change the mPendingRequestItems list.
        } else {
            mAlreadyRequesting = true;
            requestItemDataImpl(listOfIdsToRequest);

            // now that we returned from the requestItemDataImpl call lets retrieve all the pending
            // requests that might be waiting
            while (!mPendingRequestItems.isEmpty()) {
                // in case this list will be changing create a copy and clear the pending list.
                List<IdentifierType> pendingCopy = new ArrayList<IdentifierType>(mPendingRequestItems);
                // The queue is copied and cleared before the call, so requests added during that
                // call are drained on the next loop pass and not lost.
                mPendingRequestItems.clear();

                // now request the pending items
                requestItemDataImpl(pendingCopy);
            }

            // both main and pending request are completed change the state.
            mAlreadyRequesting = false;
        }
    }

    /**
     *
     * Sets whether or not the page data should be reset when the carousel view comes back to
     * the foreground. Can save on data retrieval.
     */
    public void setReloadItemsOnShow(boolean reloadItemsOnShow) {
        mReloadItemsOnShow = reloadItemsOnShow;
    }

    /**
     * Returns whether or not the page data is set to be reset when the carousel view comes back
     * to the foreground.
     */
    public boolean getReloadItemsOnShow() {
        return mReloadItemsOnShow;
    }
}
