/*
 * Keeps a mutable item list for a RecyclerView adapter and turns each change into the matching
 * insert, change or remove notification. Subclasses supply holder creation and binding. The list
 * is shared by reference with the constructor's caller and with getAllItems, so edits made through
 * those references send no notifications.
 */
package com.rallelio.workout.utils.ui;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class RecyclerArrayAdapter<M, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private List<M> items = new ArrayList<>();

    public RecyclerArrayAdapter(List<M> items) {
        setHasStableIds(true);
        this.items = items;
    }

    public RecyclerArrayAdapter() {
        this(new ArrayList<M>());
    }

    public void add(M item) {
        int pos = items.size();
        items.add(item);
        notifyItemInserted(pos);
    }

    public void add(int index, M item) {
        items.add(index, item);
        notifyItemInserted(index);
    }

    /**
     * Finds the slot by equals and stores the given instance there, so an equal but newer object
     * replaces the old one.
     */
    public boolean replace(M item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.set(index, item);
            notifyItemChanged(index);
            return true;
        }
        return false;
    }

    public void addAll(Collection<? extends M> items) {
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            // The new block starts where the old list ended: 5 items plus 3 added gives an insert
            // of 3 at 5.
            notifyItemRangeInserted(this.items.size() - items.size(), items.size());
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void remove(M item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            // item was found, so remove it
            items.remove(index);
            notifyItemRemoved(index);
            // Items after the removed slot shift down by one, so their range is marked changed
            // too.
            notifyItemRangeChanged(index, this.items.size() - index);
        }
    }

    public void remove(int index) {
        if (index < 0 || index >= getItemCount()) return;
        items.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, this.items.size() - index);
    }
    public void remove(int start, int size) {
        if (start < 0 || size <= 0 || start + size > items.size()) return;
        // size items from start; e.g. start 2, size 3 removes indices 2 to 4.
        List<M> subItems = items.subList(start, start + size);
        int sizeRemoved = subItems.size();
        // Clearing the sublist view removes the range from the backing list in one step.
        subItems.clear();
        notifyItemRangeRemoved(start, sizeRemoved);
    }

    public M getItem(int position) {
        return items.get(position);
    }

    public int getItemPosition(M item) {
        return items.indexOf(item);
    }

    public List<M> getAllItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Sorts in place and sends no notification.
     */
    protected void sort(Comparator<M> comparator){
        Collections.sort(getAllItems(), comparator);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
