/*
 * STAND-IN for the Paging library 1.x (android.arch.paging), which no registry here serves. A
 * data source whose pages follow from the key of an item: the first page, then the pages after
 * (or before) a key.
 */
package android.arch.paging;

import java.util.List;

public abstract class ItemKeyedDataSource<Key, Value> extends DataSource<Key, Value> {

    public static class LoadInitialParams<Key> {
        public final Key requestedInitialKey;
        public final int requestedLoadSize;
        public final boolean placeholdersEnabled;

        public LoadInitialParams(Key requestedInitialKey, int requestedLoadSize, boolean placeholdersEnabled) {
            this.requestedInitialKey = requestedInitialKey;
            this.requestedLoadSize = requestedLoadSize;
            this.placeholdersEnabled = placeholdersEnabled;
        }
    }

    public static class LoadParams<Key> {
        public final Key key;
        public final int requestedLoadSize;

        public LoadParams(Key key, int requestedLoadSize) {
            this.key = key;
            this.requestedLoadSize = requestedLoadSize;
        }
    }

    public abstract static class LoadCallback<Value> {
        public abstract void onResult(List<Value> data);
    }

    public abstract static class LoadInitialCallback<Value> extends LoadCallback<Value> {
        public abstract void onResult(List<Value> data, int position, int totalCount);
    }

    public abstract void loadInitial(LoadInitialParams<Key> params, LoadInitialCallback<Value> callback);

    public abstract void loadAfter(LoadParams<Key> params, LoadCallback<Value> callback);

    public abstract void loadBefore(LoadParams<Key> params, LoadCallback<Value> callback);

    public abstract Key getKey(Value item);
}
