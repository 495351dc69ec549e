/*
 * STAND-IN for the Paging library 1.x (android.arch.paging), which no registry here serves. Builds
 * a LiveData of PagedLists from a data source factory: a new list each time the current source is
 * invalidated (for Room, when its tables change).
 */
package android.arch.paging;

import android.arch.lifecycle.LiveData;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class LivePagedListBuilder<Key, Value> {
    private final DataSource.Factory<Key, Value> factory;
    private final PagedList.Config config;
    private PagedList.BoundaryCallback<Value> boundaryCallback;
    private Executor fetchExecutor;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> factory, PagedList.Config config) {
        this.factory = factory;
        this.config = config;
    }

    public LivePagedListBuilder(DataSource.Factory<Key, Value> factory, int pageSize) {
        this(factory, new PagedList.Config.Builder().setPageSize(pageSize).build());
    }

    public LivePagedListBuilder<Key, Value> setBoundaryCallback(PagedList.BoundaryCallback<Value> callback) {
        boundaryCallback = callback;
        return this;
    }

    public LivePagedListBuilder<Key, Value> setFetchExecutor(Executor executor) {
        fetchExecutor = executor;
        return this;
    }

    public LiveData<PagedList<Value>> build() {
        // Without a set executor, each build here starts its own single-thread executor, while the
        // real library falls back to the shared IO executor of the architecture components.
        final Executor fetch = fetchExecutor != null ? fetchExecutor : Executors.newSingleThreadExecutor();
        final Handler main = new Handler(Looper.getMainLooper());
        final Executor mainExecutor = main::post;
        return new LiveData<PagedList<Value>>() {
            private DataSource<Key, Value> current;
            private final DataSource.InvalidatedCallback onInvalid = () -> fetch.execute(this::rebuild);

            @Override
            protected void onActive() {
                if (current == null) {
                    fetch.execute(this::rebuild);
                }
            }

            private synchronized void rebuild() {
                if (current != null) {
                    current.removeInvalidatedCallback(onInvalid);
                }
                current = factory.create();
                current.addInvalidatedCallback(onInvalid);
                postValue(new PagedList<>(current, mainExecutor, fetch, boundaryCallback, config));
            }
        };
    }
}
