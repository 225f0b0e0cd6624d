// Small working replacement for the swipe library's item manager: remembers which row positions are open,
// and in Single mode closes the other rows when one starts to open.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps open row positions in a set and maps each bound SwipeLayout to the position it shows now.
 * A listener is added once per layout, and in Single mode opening one row closes the others.
 * Unlike the swipe library, which calls notifyDatasetChanged on the adapter, openItem and
 * closeItem here animate the matching shown layouts directly.
 */
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

    private final SwipeAdapterInterface swipeAdapter;
    private Attributes.Mode mode = Attributes.Mode.Single;
    private final Set<Integer> openPositions = new HashSet<>();
    /** Every row layout seen, with the position it shows now. */
    private final Map<SwipeLayout, Integer> shownLayouts = new HashMap<>();

    SwipeItemMangerImpl(Object adapter) {
        if (!(adapter instanceof SwipeAdapterInterface)) {
            throw new IllegalArgumentException("adapter must implement SwipeAdapterInterface");
        }
        swipeAdapter = (SwipeAdapterInterface) adapter;
    }

    /** Ties the row's SwipeLayout to position and shows it open or closed as remembered. */
    void bindLayout(View row, int position) {
        SwipeLayout layout = row.findViewById(swipeAdapter.getSwipeLayoutResourceId(position));
        if (layout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        if (!shownLayouts.containsKey(layout)) {
            layout.addSwipeListener(new Memory());
        }
        shownLayouts.put(layout, position);
        if (openPositions.contains(position)) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    private class Memory extends SimpleSwipeListener {
        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                closeAllExcept(layout);
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            Integer position = shownLayouts.get(layout);
            if (position == null) {
                return;
            }
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
            }
            openPositions.add(position);
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                openPositions.clear();
            } else {
                openPositions.remove(shownLayouts.get(layout));
            }
        }
    }

    @Override
    public void openItem(int position) {
        if (mode == Attributes.Mode.Single) {
            openPositions.clear();
        }
        openPositions.add(position);
        for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<>(shownLayouts.entrySet())) {
            if (entry.getValue() == position) {
                entry.getKey().open();
            }
        }
    }

    @Override
    public void closeItem(int position) {
        openPositions.remove(position);
        for (Map.Entry<SwipeLayout, Integer> entry : new ArrayList<>(shownLayouts.entrySet())) {
            if (entry.getValue() == position) {
                entry.getKey().close();
            }
        }
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout shown : new ArrayList<>(shownLayouts.keySet())) {
            if (shown != layout) {
                shown.close();
            }
        }
        openPositions.retainAll(Collections.singleton(shownLayouts.get(layout)));
    }

    @Override
    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout shown : new ArrayList<>(shownLayouts.keySet())) {
            shown.close();
        }
    }

    @Override
    public List<Integer> getOpenItems() {
        return new ArrayList<>(openPositions);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        List<SwipeLayout> open = new ArrayList<>();
        for (SwipeLayout shown : shownLayouts.keySet()) {
            if (shown.getOpenStatus() == SwipeLayout.Status.Open) {
                open.add(shown);
            }
        }
        return open;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
    }
}
