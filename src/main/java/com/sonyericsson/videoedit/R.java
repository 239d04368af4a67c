package com.sonyericsson.videoedit;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int activity_trim_length_text_bg=0x7f040006;
        public static final int trim_bar_bg_gradient_from=0x7f040001;
        public static final int trim_bar_bg_gradient_to=0x7f040002;
        public static final int trim_bar_progress_bar_bg=0x7f040003;
        public static final int trim_bar_progress_bar_selected=0x7f040004;
        public static final int trim_bar_progress_bar_selected_exceeds=0x7f040005;
        public static final int trim_bar_video_playback=0x7f040000;
    }
    public static final class dimen {
        public static final int button_left_left_padding=0x7f050004;
        public static final int button_left_top_padding=0x7f050003;
        public static final int button_min_height=0x7f050011;
        public static final int button_min_width=0x7f050010;
        public static final int button_right_right_padding=0x7f050002;
        public static final int button_right_top_padding=0x7f050001;
        public static final int duration_text_min_height=0x7f050014;
        public static final int duration_text_min_width=0x7f050005;
        public static final int duration_text_textsize=0x7f050015;
        public static final int duration_text_top_padding=0x7f050013;
        public static final int progress_bar_height=0x7f050000;
        public static final int trimbar_container_bottom_padding=0x7f050006;
        public static final int trimbar_container_left_padding=0x7f050007;
        public static final int trimbar_container_right_padding=0x7f050008;
        public static final int videoedit_mms_length_exceeded_bottom_padding=0x7f050016;
        public static final int videoedit_mms_length_exceeded_text_left_padding=0x7f05000c;
        public static final int videoedit_mms_length_exceeded_text_right_padding=0x7f05000d;
        public static final int videoedit_trimbar_indicator_bottom_padding=0x7f05000b;
        public static final int videoedit_trimbar_indicator_time_text_left_padding=0x7f050012;
        public static final int videoedit_trimbar_left_padding=0x7f050009;
        public static final int videoedit_trimbar_right_padding=0x7f05000a;
        public static final int videoedit_video_play_icon_extend_tap_area_height_bottom=0x7f05000f;
        public static final int videoedit_video_play_icon_extend_tap_area_height_top=0x7f05000e;
    }
    public static final class drawable {
        public static final int videoedit_application=0x7f020000;
        public static final int videoedit_frame=0x7f020001;
        public static final int videoedit_handle_left=0x7f020002;
        public static final int videoedit_handle_right=0x7f020003;
        public static final int videoedit_indicator_small=0x7f020004;
        public static final int videoedit_indicator_time=0x7f020005;
        public static final int videoedit_play=0x7f020006;
        public static final int videoedit_snapto_left_normal=0x7f020007;
        public static final int videoedit_snapto_left_normal_disabled=0x7f020008;
        public static final int videoedit_snapto_left_pressed=0x7f020009;
        public static final int videoedit_snapto_left_selector=0x7f02000a;
        public static final int videoedit_snapto_right_normal=0x7f02000b;
        public static final int videoedit_snapto_right_normal_disabled=0x7f02000c;
        public static final int videoedit_snapto_right_pressed=0x7f02000d;
        public static final int videoedit_snapto_right_selector=0x7f02000e;
        public static final int videoedit_trim_duration_time_exceeded=0x7f02000f;
    }
    public static final class id {
        public static final int button_cancel=0x7f090005;
        public static final int button_save_trim=0x7f090004;
        public static final int buttonscontainer=0x7f090003;
        public static final int in_out_layer=0x7f090009;
        public static final int in_point=0x7f090012;
        public static final int in_point_time=0x7f09000a;
        public static final int in_point_time_text=0x7f09000b;
        public static final int indicator_container=0x7f09000e;
        public static final int indicator_time=0x7f090011;
        public static final int indicator_time_text=0x7f090010;
        public static final int indicator_time_text_bg=0x7f09000f;
        public static final int mms_length_exceeded=0x7f090007;
        public static final int my_video=0x7f090000;
        public static final int out_point=0x7f090013;
        public static final int out_point_time=0x7f09000c;
        public static final int out_point_time_text=0x7f09000d;
        public static final int picview=0x7f090001;
        public static final int playview=0x7f090002;
        public static final int progress_in_point_slider=0x7f090014;
        public static final int progress_line_marked=0x7f090016;
        public static final int progress_out_point_slider=0x7f090015;
        public static final int trim_bar=0x7f090008;
        public static final int trim_duration_text=0x7f090006;
    }
    public static final class integer {
        public static final int toast_delay=0x7f060000;
    }
    public static final class layout {
        public static final int videoedit=0x7f030000;
        public static final int videoedit_trimbar=0x7f030001;
    }
    public static final class plurals {
        public static final int videoedit_service_running_txt=0x7f080000;
    }
    public static final class string {
        public static final int filename_prefix=0x7f07000c;
        public static final int gui_auto_txt=0x7f070007;
        public static final int gui_cancel_long_txt=0x7f070005;
        public static final int gui_cancel_txt=0x7f070004;
        public static final int gui_manual_txt=0x7f070006;
        public static final int gui_save_txt=0x7f070003;
        public static final int init_time_text=0x7f07000b;
        public static final int videoedit_app_name_txt=0x7f070000;
        public static final int videoedit_mms_time_exceeded_txt=0x7f070001;
        public static final int videoedit_no_space_txt=0x7f070008;
        public static final int videoedit_progress_dialog_txt=0x7f070009;
        public static final int videoedit_convert_dialog_txt=0x7f07000a;
        public static final int videoedit_trim_txt=0x7f070002;
    }
}
