package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterSortListenerTest {

    /** Groups of plain text rows, 50 px high, with stable ids. */
    static class GroupsAdapter extends BaseSelectableAdapter {
        final List<Integer> childCounts;
        boolean expandAllowed = true;

        GroupsAdapter(Integer... childCounts) {
            this.childCounts = new ArrayList<>(Arrays.asList(childCounts));
            setHasStableIds(true);
        }

        @Override public int getGroupCount() { return childCounts.size(); }
        @Override public int getChildCount(int group) { return childCounts.get(group); }
        @Override public long getGroupId(int group) { return 100 + group; }
        @Override public long getChildId(int group, int child) { return child; }
        @Override public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) { return row(parent); }
        @Override public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) { return row(parent); }
        @Override public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int group, int viewType) {
            ((TextView) holder.itemView).setText("group " + group);
        }
        @Override public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int group, int child, int viewType) {
            ((TextView) holder.itemView).setText("child " + group + "." + child);
        }
        @Override public boolean isChildSelectable(RecyclerView.ViewHolder holder, int group, int x, int y, boolean expand) { return true; }
        @Override public boolean canSelect(int group, boolean fromUser) { return expandAllowed; }

        private RecyclerView.ViewHolder row(ViewGroup parent) {
            TextView view = new TextView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return new PositionedViewHolder(view) { };
        }
    }

    private RecyclerView list(FilterSortListener manager, GroupsAdapter adapter) {
        RecyclerView rv = new RecyclerView(RuntimeEnvironment.getApplication());
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        rv.setItemAnimator(null);
        rv.setAdapter(manager.createWrappedAdapter(adapter));
        manager.attachRecyclerView(rv);
        layout(rv);
        return rv;
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 300, 2000);
    }

    private static void tap(RecyclerView rv, int flatPosition) {
        View row = rv.getLayoutManager().findViewByPosition(flatPosition);
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        layout(rv);
    }

    private static String text(RecyclerView rv, int flatPosition) {
        return ((TextView) rv.getLayoutManager().findViewByPosition(flatPosition)).getText().toString();
    }

    @Test
    public void expandedGroupsLayChildrenOutAfterTheirGroupAndMapPackedPositions() {
        FilterSortListener manager = new FilterSortListener(null);
        manager.setGroupsExpanded(true);
        RecyclerView rv = list(manager, new GroupsAdapter(2, 3, 1));

        assertEquals(9, rv.getAdapter().getItemCount());
        assertEquals("group 1", text(rv, 3));
        assertEquals("child 1.2", text(rv, 6));
        assertEquals(3, manager.getFlatPosition(FilterSortListener.getPackedPositionForGroup(1)));
        assertEquals(6, manager.getFlatPosition(LongPacker.pack(1, 2)));
        assertEquals(RecyclerView.NO_POSITION, manager.getFlatPosition(LongPacker.pack(1, 3)));
        assertEquals(RecyclerView.NO_POSITION, manager.getFlatPosition(FilterSortListener.getPackedPositionForGroup(3)));
    }

    @Test
    public void tappingAGroupRowExpandsAndCollapsesIt() {
        FilterSortListener manager = new FilterSortListener(null);
        List<Integer> expanded = new ArrayList<>();
        manager.setCallback((group, fromUser, payload) -> { if (fromUser) expanded.add(group); });
        RecyclerView rv = list(manager, new GroupsAdapter(2, 3, 1));
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals(RecyclerView.NO_POSITION, manager.getFlatPosition(LongPacker.pack(1, 0)));

        tap(rv, 1);
        assertEquals(6, rv.getAdapter().getItemCount());
        assertEquals("child 1.0", text(rv, 2));
        assertEquals(5, manager.getFlatPosition(FilterSortListener.getPackedPositionForGroup(2)));
        assertEquals(Arrays.asList(1), expanded);

        tap(rv, 1);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("group 2", text(rv, 2));
    }

    @Test
    public void aGroupStaysCollapsedWhenTheAdapterRefusesToExpandIt() {
        FilterSortListener manager = new FilterSortListener(null);
        GroupsAdapter adapter = new GroupsAdapter(2, 3);
        adapter.expandAllowed = false;
        RecyclerView rv = list(manager, adapter);

        tap(rv, 0);
        assertEquals(2, rv.getAdapter().getItemCount());
    }

    @Test
    public void changesByGroupAndChildMoveTheFlatPositions() {
        FilterSortListener manager = new FilterSortListener(null);
        manager.setGroupsExpanded(true);
        GroupsAdapter adapter = new GroupsAdapter(2, 3);
        RecyclerView rv = list(manager, adapter);

        adapter.childCounts.set(0, 4);
        manager.notifyChildItemRangeInserted(0, 1, 2);
        layout(rv);
        assertEquals(5, manager.getFlatPosition(FilterSortListener.getPackedPositionForGroup(1)));

        adapter.childCounts.remove(0);
        manager.notifyGroupItemRemoved(0);
        layout(rv);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("child 0.2", text(rv, 3));
    }

    @Test
    public void aGroupKeepsItsExpandedStateWhenTheAdapterReloads() {
        FilterSortListener manager = new FilterSortListener(null);
        GroupsAdapter adapter = new GroupsAdapter(2, 3);
        RecyclerView rv = list(manager, adapter);
        tap(rv, 1);

        adapter.childCounts.add(4);
        adapter.notifyDataSetChanged();
        layout(rv);
        assertEquals(3 + 3, rv.getAdapter().getItemCount());
        assertEquals("group 2", text(rv, 5));
    }

    @Test
    public void theItemAnimatorFadesAddedRowsInAndEndsThemOnDemand() {
        FilterSortListener manager = new FilterSortListener(null);
        RecyclerView rv = list(manager, new GroupsAdapter(1, 1));
        DrawerItemAnimator animator = new DrawerItemAnimator();
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(0);

        assertTrue(animator.animateAdd(holder));
        assertEquals(0f, holder.itemView.getAlpha(), 0f);
        animator.runPendingAnimations();
        assertTrue(animator.isRunning());

        animator.endAnimations();
        assertFalse(animator.isRunning());
        assertEquals(1f, holder.itemView.getAlpha(), 0f);

        assertTrue(animator.animateAdd(holder));
        animator.endAnimation(holder);
        assertFalse(animator.isRunning());
        assertEquals(1f, holder.itemView.getAlpha(), 0f);
    }
}
