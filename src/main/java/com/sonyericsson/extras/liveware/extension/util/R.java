package com.sonyericsson.extras.liveware.extension.util;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int headset_pro_control_height=0x7f060002;
        public static final int headset_pro_control_width=0x7f060001;
        public static final int headset_pro_text_size=0x7f060000;
        public static final int smart_watch_2_control_height=0x7f060012;
        public static final int smart_watch_2_control_width=0x7f060011;
        public static final int smart_watch_2_statusbar_height=0x7f060013;
        public static final int smart_watch_2_text_size_large=0x7f060016;
        public static final int smart_watch_2_text_size_medium=0x7f060017;
        public static final int smart_watch_2_text_size_small=0x7f060018;
        public static final int smart_watch_2_widget_height=0x7f060015;
        public static final int smart_watch_2_widget_width=0x7f060014;
        public static final int smart_watch_control_height=0x7f060004;
        public static final int smart_watch_control_width=0x7f060003;
        public static final int smart_watch_text_size_normal=0x7f06000b;
        public static final int smart_watch_text_size_small=0x7f06000c;
        public static final int smart_watch_text_size_widget_badge=0x7f060010;
        public static final int smart_watch_text_size_widget_name=0x7f06000d;
        public static final int smart_watch_text_size_widget_text=0x7f06000f;
        public static final int smart_watch_text_size_widget_time=0x7f06000e;
        public static final int smart_watch_widget_height_inner=0x7f060008;
        public static final int smart_watch_widget_height_outer=0x7f060006;
        public static final int smart_watch_widget_text_background_height=0x7f06000a;
        public static final int smart_watch_widget_text_background_width=0x7f060009;
        public static final int smart_watch_widget_width_inner=0x7f060007;
        public static final int smart_watch_widget_width_outer=0x7f060005;
    }
    public static final class id {
        public static final int dialogButtonOK=0x7f090001;
        public static final int openSourceAttributions_text=0x7f090000;
        public static final int smart_watch_notification_widget_background=0x7f090002;
        public static final int smart_watch_notification_widget_text_background=0x7f090003;
        public static final int smart_watch_notification_widget_text_name=0x7f090006;
        public static final int smart_watch_notification_widget_text_time=0x7f090004;
        public static final int smart_watch_notification_widget_text_title=0x7f090005;
        public static final int smart_watch_widget_custom_image=0x7f090007;
        public static final int smart_watch_widget_custom_text_view=0x7f090008;
        public static final int smart_watch_widget_event_counter_badge=0x7f09000a;
        public static final int smart_watch_widget_event_counter_text=0x7f09000b;
        public static final int smart_watch_widget_icon=0x7f090009;
    }
    public static final class layout {
        public static final int about_open_source_attributions=0x7f030000;
        public static final int smart_watch_notification_widget=0x7f030001;
        public static final int smart_watch_widget=0x7f030002;
    }
    public static final class raw {
        public static final int licensetext=0x7f050000;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class color {
        public static final int smart_watch_2_text_color_grey=0x7f080003;
        public static final int smart_watch_2_text_color_orange=0x7f080004;
        public static final int smart_watch_2_text_color_white=0x7f080005;
        public static final int smart_watch_text_color_grey=0x7f080000;
        public static final int smart_watch_text_color_orange=0x7f080001;
        public static final int smart_watch_text_color_white=0x7f080002;
    }
    public static final class drawable {
        public static final int actions_view_in_phone=0x7f020000;
        public static final int badge_counter=0x7f020001;
        public static final int costanza_gmail_extension_icn=0x7f020002;
        public static final int default_userpic_bg=0x7f020003;
        public static final int gmail_application_icn=0x7f020004;
        public static final int headset_pro_cancel_icn=0x7f020005;
        public static final int headset_pro_focus_xs_icn=0x7f020006;
        public static final int headset_pro_ok_icn=0x7f020007;
        public static final int lance_gmail_extension_black_white_icn=0x7f020008;
        public static final int newman_gmail_extension_icn=0x7f020009;
        public static final int source_icon_1=0x7f02000a;
        public static final int source_icon_2=0x7f02000b;
        public static final int text_bg=0x7f02000c;
        public static final int widget_frame=0x7f02000d;
    }
    public static final class string {
        public static final int GMA_ABOUT_OPEN_SOURCE_ATTRIBUTES_DIALOG_TITLE=0x7f070006;
        public static final int action_event_1=0x7f07000b;
        public static final int add_google_account_no_accounts=0x7f070011;
        public static final int app_name=0x7f070007;
        public static final int auth_error_message=0x7f07001b;
        public static final int auth_error_title=0x7f07001a;
        public static final int email_content_not_supported=0x7f070020;
        public static final int event_message_not_logged_in=0x7f07001e;
        public static final int event_no_feeds_added=0x7f070018;
        public static final int event_title_not_logged_in=0x7f07001f;
        public static final int extension_name=0x7f070009;
        public static final int extra_extension_shared_user_label=0x7f070001;
        public static final int information_unable_to_parse=0x7f070013;
        public static final int information_unkonwn_host=0x7f070012;
        public static final int preference_activity_title=0x7f070008;
        public static final int preference_key_clear=0x7f070003;
        public static final int preference_key_last_clear_events=0x7f070004;
        public static final int preference_key_select_google_account=0x7f070002;
        public static final int preference_key_set_as_read=0x7f070005;
        public static final int preference_select_google_account=0x7f070010;
        public static final int preferences_clear_history_confirm_txt=0x7f070014;
        public static final int preferences_clear_history_of_notifications=0x7f070017;
        public static final int preferences_dialog_cancel=0x7f070016;
        public static final int preferences_dialog_ok=0x7f070015;
        public static final int preferences_set_as_read=0x7f07001c;
        public static final int preferences_set_as_read_confirm_txt=0x7f07001d;
        public static final int shared_user_label=0x7f070000;
        public static final int source_name=0x7f07000a;
        public static final int source_name_information=0x7f070019;
        public static final int text_to_speech=0x7f07000c;
        public static final int widget_no_events=0x7f07000e;
        public static final int widget_no_feeds=0x7f07000d;
        public static final int working=0x7f07000f;
    }
}
