package app.launch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

/** Taps on the screens of both apps for the tests, and the main thread run until their results arrive. */
public final class Ui {

    private Ui() {
    }

    /**
     * Runs the main thread until it is idle, and waits with it for AsyncTask's pool, where the
     * loaders query and the screens' tasks run: their results come back to the main thread.
     * The pool's counts miss a task handed to an idle worker that has not woken yet (a busy
     * machine), so idle workers leave at once: while a task is queued or runs, a worker lives.
     */
    public static void idle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        pool.setKeepAliveTime(1, TimeUnit.NANOSECONDS);
        pool.allowCoreThreadTimeOut(true);
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (pool.getPoolSize() > 0 && System.currentTimeMillis() < end) {
                LockSupport.parkNanos(1000000);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end);
    }

    /** Runs the main thread until done holds, for up to 30 s: a busy machine may be slow. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    /** The rows of a list's own adapter, without its header and footer rows (none before it has one). */
    public static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : adapter.getCount();
    }

    /** The view of a list position, as the list shows it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The position of the first row that matches, or -1. */
    public static int find(ListView list, Predicate<View> match) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (row != null && match.test(row)) {
                return i;
            }
        }
        return -1;
    }

    /** The rows whose view has that id (the rows of a settings screen). */
    public static Predicate<View> id(int viewId) {
        return row -> row.getId() == viewId;
    }

    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    public static void tap(ListView list, Predicate<View> match) {
        tap(list, shown(list, match));
    }

    public static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    public static void longPress(ListView list, Predicate<View> match) {
        longPress(list, shown(list, match));
    }

    /** The position of the first row that matches, once the list shows it (its loader may be busy). */
    private static int shown(ListView list, Predicate<View> match) {
        try {
            await(() -> find(list, match) >= 0);
        } catch (Exception e) {
            throw new AssertionError("no such row", e);
        }
        return find(list, match);
    }

    /** Taps the shown view whose text that is (a button, or a menu item of a bar). */
    public static void tapText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
