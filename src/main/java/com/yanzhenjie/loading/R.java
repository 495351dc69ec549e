package com.yanzhenjie.loading;

public final class R {
    private R() {}

    public final static class id {
        public final static int loading_tv_message = 2131296604;
        public final static int loading_view = 2131296605;

        private id() {}
    }

    public final static class layout {
        public final static int loading_wait_dialog = 2131427420;

        private layout() {}
    }

    public final static class string {
        public final static int loading_default_messsage = 2131689671;

        private string() {}
    }

    public final static class style {
        public final static int loadingDialog = 2131755424;
        public final static int loadingDialog_Loading = 2131755425;

        private style() {}
    }

}
