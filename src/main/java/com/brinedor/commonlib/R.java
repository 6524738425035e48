package com.brinedor.commonlib;

public final class R {
    public static final class attr {
        public static final int dividerWidth=0x7f01013f;
    }
    public static final class string {
        public static final int app_name=0x7f080070;
        public static final int no_network_connection_toast=0x7f0801c4;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b000c;
        public static final int AppTheme=0x7f0b009e;
    }
    public static final class styleable {
        public static final int[] HorizontalListView={0x10100e0, 0x1010129, 0x10103a5, 0x7f01013f };
        /**  This symbol is the offset where the  attribute's value can be found in the HorizontalListView array.
 @attr android:fadingEdgeLength
         */
        public static final int HorizontalListView_android_fadingEdgeLength=0;
        /**  This symbol is the offset where the  attribute's value can be found in the HorizontalListView array.
 @attr android:divider
         */
        public static final int HorizontalListView_android_divider=1;
        /**  This symbol is the offset where the  attribute's value can be found in the HorizontalListView array.
 @attr android:requiresFadingEdge
         */
        public static final int HorizontalListView_android_requiresFadingEdge=2;
        /**  This symbol is the offset where the  attribute's value can be found in the HorizontalListView array.
 @attr com.brinedor.commonlib:dividerWidth
         */
        public static final int HorizontalListView_dividerWidth=3;
    }
}
