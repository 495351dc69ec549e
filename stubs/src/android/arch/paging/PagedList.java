/*
 * STAND-IN for the Paging library 1.x (android.arch.paging), which no registry here serves. A list
 * that loads itself from its data source a page at a time: the first page while it is made (a
 * source that answers at once fills it before it is handed out), the next when an item near its end
 * is read (loadAround). Later results are applied on the main thread; the boundary callback hears
 * there when the source had nothing, when its first item is loaded, and when its end is reached.
 */
package android.arch.paging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class PagedList<T> extends AbstractList<T> {

    public static class Config {
        public final int pageSize;
        public final int prefetchDistance;
        public final boolean enablePlaceholders;
        public final int initialLoadSizeHint;

        Config(int pageSize, int prefetchDistance, boolean enablePlaceholders, int initialLoadSizeHint) {
            this.pageSize = pageSize;
            this.prefetchDistance = prefetchDistance;
            this.enablePlaceholders = enablePlaceholders;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }

        public static final class Builder {
            private int pageSize = -1;
            private int prefetchDistance = -1;
            private int initialLoadSizeHint = -1;
            private boolean enablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public Builder setPrefetchDistance(int prefetchDistance) {
                this.prefetchDistance = prefetchDistance;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                this.enablePlaceholders = enablePlaceholders;
                return this;
            }

            public Builder setInitialLoadSizeHint(int initialLoadSizeHint) {
                this.initialLoadSizeHint = initialLoadSizeHint;
                return this;
            }

            public Config build() {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                // Unlike the real builder, this one does not reject a prefetch distance of zero
                // with placeholders disabled.
                return new Config(pageSize, prefetchDistance < 0 ? pageSize : prefetchDistance, enablePlaceholders,
                        initialLoadSizeHint < 0 ? pageSize * 3 : initialLoadSizeHint);
            }
        }
    }

    public abstract static class BoundaryCallback<T> {
        public void onZeroItemsLoaded() {
        }

        public void onItemAtFrontLoaded(T itemAtFront) {
        }

        public void onItemAtEndLoaded(T itemAtEnd) {
        }
    }

    /** Told where items were added, so that an adapter can show them. */
    public abstract static class Callback {
        public abstract void onInserted(int position, int count);
    }

    /**
     * Only loaded items are held, so size() and get() cover just them even with placeholders
     * enabled; the real list then counts every item of a known total and gives null for those not
     * yet loaded.
     */
    private final List<T> items = new ArrayList<>();
    private final DataSource<?, T> dataSource;
    private final Executor mainExecutor;
    private final Executor fetchExecutor;
    private final BoundaryCallback<T> boundaryCallback;
    private final Config config;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private int totalCount = -1;
    private boolean loading;
    private boolean endReached;
    private boolean endReported;
    private boolean building = true;

    PagedList(DataSource<?, T> dataSource, Executor mainExecutor, Executor fetchExecutor,
              BoundaryCallback<T> boundaryCallback, Config config) {
        this.dataSource = dataSource;
        this.mainExecutor = mainExecutor;
        this.fetchExecutor = fetchExecutor;
        this.boundaryCallback = boundaryCallback;
        this.config = config;
        loading = true;
        loadInitial();
        building = false;
    }

    @SuppressWarnings("unchecked")
    private void loadInitial() {
        // The first load always starts at position 0 or with no key, where the real list can begin
        // at an initial key.
        if (dataSource instanceof PositionalDataSource) {
            ((PositionalDataSource<T>) dataSource).loadInitial(
                    new PositionalDataSource.LoadInitialParams(0, config.initialLoadSizeHint, config.pageSize, config.enablePlaceholders),
                    new PositionalDataSource.LoadInitialCallback<T>() {
                        @Override
                        public void onResult(List<T> data, int position, int total) {
                            deliver(data, total, true);
                        }

                        @Override
                        public void onResult(List<T> data, int position) {
                            deliver(data, -1, true);
                        }
                    });
        } else {
            ((ItemKeyedDataSource<Object, T>) dataSource).loadInitial(
                    new ItemKeyedDataSource.LoadInitialParams<>(null, config.initialLoadSizeHint, config.enablePlaceholders),
                    new ItemKeyedDataSource.LoadInitialCallback<T>() {
                        @Override
                        public void onResult(List<T> data, int position, int total) {
                            deliver(data, total, true);
                        }

                        @Override
                        public void onResult(List<T> data) {
                            deliver(data, -1, true);
                        }
                    });
        }
    }

    @SuppressWarnings("unchecked")
    private void loadAfter() {
        if (dataSource instanceof PositionalDataSource) {
            ((PositionalDataSource<T>) dataSource).loadRange(new PositionalDataSource.LoadRangeParams(items.size(), config.pageSize),
                    new PositionalDataSource.LoadRangeCallback<T>() {
                        @Override
                        public void onResult(List<T> data) {
                            deliver(data, totalCount, false);
                        }
                    });
        } else {
            ItemKeyedDataSource<Object, T> source = (ItemKeyedDataSource<Object, T>) dataSource;
            source.loadAfter(new ItemKeyedDataSource.LoadParams<>(source.getKey(items.get(items.size() - 1)), config.pageSize),
                    new ItemKeyedDataSource.LoadCallback<T>() {
                        @Override
                        public void onResult(List<T> data) {
                            deliver(data, -1, false);
                        }
                    });
        }
    }

    private void deliver(List<T> data, int total, boolean initial) {
        if (building) {
            apply(data, total, initial);
        } else {
            mainExecutor.execute(() -> apply(data, total, initial));
        }
    }

    private void apply(List<T> data, int total, boolean initial) {
        loading = false;
        if (dataSource.isInvalid()) {
            return;
        }
        int start = items.size();
        items.addAll(data);
        totalCount = total;
        endReached = data.isEmpty() || (total >= 0 && items.size() >= total) || (total < 0 && !initial && data.size() < config.pageSize);
        if (!data.isEmpty()) {
            for (Callback c : callbacks) {
                c.onInserted(start, data.size());
            }
        }
        if (boundaryCallback != null && initial) {
            mainExecutor.execute(() -> {
                if (items.isEmpty()) {
                    boundaryCallback.onZeroItemsLoaded();
                } else {
                    boundaryCallback.onItemAtFrontLoaded(items.get(0));
                }
            });
        }
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Reading near the end loads the next page, or at the very end tells the boundary callback. */
    public void loadAround(int index) {
        // Only pages after the end are fetched here; the real list also loads before its front
        // when an early index is read.
        if (index < items.size() - config.prefetchDistance || loading || dataSource.isInvalid()) {
            return;
        }
        if (!endReached) {
            loading = true;
            fetchExecutor.execute(this::loadAfter);
        } else if (!endReported && boundaryCallback != null && !items.isEmpty()) {
            endReported = true;
            boundaryCallback.onItemAtEndLoaded(items.get(items.size() - 1));
        }
    }

    public DataSource<?, T> getDataSource() {
        return dataSource;
    }

    public boolean isDetached() {
        return dataSource.isInvalid();
    }

    public void addWeakCallback(List<T> previousSnapshot, Callback callback) {
        // The callback is held strongly and the snapshot is ignored, while the real list keeps a
        // weak reference and replays the changes made since that snapshot.
        callbacks.add(callback);
    }

    public void removeWeakCallback(Callback callback) {
        callbacks.remove(callback);
    }
}
