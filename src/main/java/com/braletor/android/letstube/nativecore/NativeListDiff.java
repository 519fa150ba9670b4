/*
 * Keeps the last submitted list as parallel lists of keys and content strings, and diffs each new
 * submission against it with DiffUtil so a RecyclerView adapter receives insert, remove and change
 * events. submitJson keys each row by its "id" and compares rows by their full JSON text, so any
 * changed field marks the row as changed. The stored lists are replaced by each update, so every
 * call diffs against the one before it.
 */
package com.braletor.android.letstube.nativecore;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class NativeListDiff {
    private List<String> keys = new ArrayList<>();
    private List<String> contents = new ArrayList<>();

    public void submitJson(RecyclerView.Adapter<?> adapter, List<JSONObject> values) {
        List<String> nextKeys = new ArrayList<>();
        List<String> nextContents = new ArrayList<>();
        for (JSONObject value : values) {
            // optString returns "" for a missing id, so all rows without an id share one key and
            // DiffUtil may pair them with each other.
            nextKeys.add(value.optString("id"));
            nextContents.add(value.toString());
        }
        submit(adapter, nextKeys, nextContents);
    }

    public void submit(
        RecyclerView.Adapter<?> adapter,
        List<String> nextKeys,
        List<String> nextContents
    ) {
        update(nextKeys, nextContents).dispatchUpdatesTo(adapter);
    }

    public DiffUtil.DiffResult update(
        List<String> nextKeys,
        List<String> nextContents
    ) {
        List<String> previousKeys = keys;
        List<String> previousContents = contents;
        // The stored lists are copies, so later changes to the caller's lists cannot change what
        // the next diff compares against; the old lists stay captured by the callback.
        keys = new ArrayList<>(nextKeys);
        contents = new ArrayList<>(nextContents);
        List<String> currentKeys = keys;
        List<String> currentContents = contents;
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return previousKeys.size();
            }

            @Override
            public int getNewListSize() {
                return currentKeys.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return previousKeys.get(oldPosition).equals(currentKeys.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return previousContents.get(oldPosition).equals(currentContents.get(newPosition));
            }
        }, false);
    }
}
