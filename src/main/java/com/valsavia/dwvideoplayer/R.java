package com.valsavia.dwvideoplayer;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int white=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int jjgg=0x7f020002;
        public static final int jjtop=0x7f020003;
        public static final int list=0x7f020004;
        public static final int listselline=0x7f020005;
        public static final int loginimage=0x7f020006;
        public static final int nomaney=0x7f020007;
    }
    public static final class id {
        public static final int action_settings=0x7f09000d;
        public static final int btnback=0x7f090001;
        public static final int btntitle=0x7f090002;
        public static final int button1=0x7f090007;
        public static final int imageView1=0x7f090008;
        public static final int imgconlist=0x7f090009;
        public static final int listguanggao=0x7f09000c;
        public static final int lkmoney=0x7f09000b;
        public static final int media_engine=0x7f090005;
        public static final int textView1=0x7f090006;
        public static final int txtimgname=0x7f09000a;
        public static final int videoplayarea=0x7f090003;
        public static final int videoplaycon=0x7f090000;
        public static final int videoplayframearea=0x7f090004;
    }
    public static final class layout {
        public static final int activity_play_video=0x7f030000;
        public static final int activity_start=0x7f030001;
        public static final int activity_video_list=0x7f030002;
        public static final int listcontent=0x7f030003;
        public static final int listview_title=0x7f030004;
    }
    public static final class menu {
        public static final int video_list=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int action_settings=0x7f060001;
        public static final int hello_world=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
