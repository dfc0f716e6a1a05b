package com.valtavik.slotsmachine.zeus;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int action_not_allowed=0x7f030008;
        public static final int admob_ad_id=0x7f030018;
        public static final int alert=0x7f030001;
        public static final int app_name=0x7f030012;
        public static final int auth_error=0x7f03000b;
        public static final int chartboot_appSignature=0x7f03001c;
        public static final int chartboot_app_id=0x7f03001b;
        public static final int consume_error=0x7f03000c;
        public static final int error=0x7f030002;
        public static final int facebook_app_id=0x7f030013;
        public static final int fb_ad_id=0x7f030017;
        public static final int fb_has_logined=0x7f03001d;
        public static final int fb_login_cancelled=0x7f03001f;
        public static final int fb_login_new_user=0x7f030022;
        public static final int fb_login_processing=0x7f03001e;
        public static final int fb_login_succeed=0x7f030021;
        public static final int fb_signed_up_and_login=0x7f030020;
        public static final int flurry_id=0x7f030014;
        public static final int no_item_find=0x7f030007;
        public static final int no_item_init=0x7f030006;
        public static final int notify_info=0x7f03002a;
        public static final int notify_title=0x7f030029;
        public static final int notreadyinfo=0x7f030024;
        public static final int notreadytitle=0x7f030023;
        public static final int parse_app_id=0x7f030015;
        public static final int parse_client_id=0x7f030016;
        public static final int purchase_error=0x7f030009;
        public static final int purchase_error_prefix=0x7f03000a;
        public static final int purchase_id=0x7f030000;
        public static final int purchase_success=0x7f03000e;
        public static final int query_inventroy_error=0x7f03000d;
        public static final int query_item_detail_error=0x7f030011;
        public static final int readytoshowinfo=0x7f030028;
        public static final int readytoshowtitle=0x7f030027;
        public static final int rewardinfo=0x7f030026;
        public static final int rewardtitle=0x7f030025;
        public static final int setup_inapp_error=0x7f030003;
        public static final int setup_inapp_error_dispose=0x7f030004;
        public static final int setup_inapp_success=0x7f030005;
        public static final int success=0x7f03000f;
        public static final int tapjoy_app_id=0x7f030019;
        public static final int tapjoy_secretkey=0x7f03001a;
        public static final int waiting=0x7f030010;
    }
}
