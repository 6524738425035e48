package com.brinedor.simplead;

public final class R {
    public static final class attr {
        public static final int dividerWidth = 2130772287;
    }
    public static final class drawable {
        public static final int dot = 2130837644;
        public static final int view_roundbackground = 2130837920;
    }
    public static final class id {
        public static final int ad_divider_line = 2131756706;
        public static final int adbody_parent = 2131756700;
        public static final int clickRounder = 2131756703;
        public static final int click_frame = 2131756702;
        public static final int icon_bg = 2131756695;
        public static final int icon_frame = 2131756693;
        public static final int icon_roundbg = 2131756694;
        public static final int imageFrame = 2131756690;
        public static final int nativeAdBody = 2131756701;
        public static final int nativeAdCallToAction = 2131756705;
        public static final int nativeAdContainer = 2131756689;
        public static final int nativeAdIcon = 2131756696;
        public static final int nativeAdImage = 2131756691;
        public static final int nativeAdSocialContext = 2131756692;
        public static final int nativeAdTitle = 2131756699;
        public static final int nativeFrameLayout = 2131756688;
        public static final int roungbg = 2131756704;
        public static final int text_frame = 2131756697;
        public static final int title_parent = 2131756698;
    }
    public static final class layout {
        public static final int native_ad_view = 2130968742;
    }
    public static final class string {
        public static final int app_name = 2131230832;
        public static final int no_network_connection_toast = 2131231172;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131427340;
        public static final int AppTheme = 2131427486;
    }
    public static final class styleable {
        /**
         * @attr name android:divider
         */
        public static final int HorizontalListView_android_divider = 1;
        /**
         * @attr name android:fadingEdgeLength
         */
        public static final int HorizontalListView_android_fadingEdgeLength = 0;
        /**
         * @attr name android:requiresFadingEdge
         */
        public static final int HorizontalListView_android_requiresFadingEdge = 2;
        /**
         * @see #HorizontalListView_android_divider
         * @see #HorizontalListView_android_fadingEdgeLength
         * @see #HorizontalListView_android_requiresFadingEdge
         * @see #HorizontalListView_dividerWidth
         */
        public static final int[] HorizontalListView = new int[] {
            0x010100e0,
            0x01010129,
            0x010103a5,
            0x7f01013f
        };
        public static final int HorizontalListView_dividerWidth = 3;
    }
}
