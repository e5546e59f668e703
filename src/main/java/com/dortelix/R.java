package com.dortelix;

public final class R {
    public static final class drawable {
        public static final int ztv_icon=0x7f020156;
        public static final int ztv_button=0x7f020151;

        public static final int btn_normal=0x7f020097;
        public static final int ztv_button_enabled=0x7f020153;
        public static final int button_text_colorlist=0x7f0200a7;
        public static final int ztv_button_disabled=0x7f020152;
        public static final int button=0x7f0200a6;

        public static final int btn_pressed=0x7f02009e;

        public static final int ztv_ic_launcher=0x7f020154;
        public static final int ztv_nowplaying_logo=0x7f020157;

        public static final int ztv_playback_play=0x7f020162;

        public static final int btn_disabled=0x7f020079;

        public static final int ztv_playback_loop_all=0x7f020159;

        public static final int ztv_tritoggle=0x7f02016e;
        public static final int ztv_ui_listitem=0x7f020170;

        public static final int ztv_playback_prev_inactive=0x7f020167;
        public static final int ztv_playback_prev_active=0x7f020166;
        public static final int ztv_playback_play_inactive=0x7f020164;
        public static final int ztv_playback_prev=0x7f020165;
        public static final int ztv_playback_play_active=0x7f020163;
        public static final int ztv_playback_pause_inactive=0x7f020161;
        public static final int ztv_playback_pause=0x7f02015f;
        public static final int ztv_ic_tab_now_playing_white=0x7f020155;
        public static final int ztv_playback_pause_active=0x7f020160;
        public static final int ztv_playback_loop_shuffle=0x7f02015b;

        public static final int ztv_playback_loop_off=0x7f02015a;
        public static final int ztv_playback_loop_1=0x7f020158;
        public static final int ztv_ui_frame2_r10=0x7f02016f;

        public static final int ztv_playback_volume_on=0x7f02016d;
        public static final int ztv_playback_volume=0x7f02016b;
        public static final int ztv_playback_volume_off=0x7f02016c;
        public static final int ztv_playback_stop_active=0x7f020169;
        public static final int ztv_playback_stop_inactive=0x7f02016a;
        public static final int ztv_playback_next=0x7f02015c;
        public static final int ztv_playback_next_active=0x7f02015d;
        public static final int ztv_playback_next_inactive=0x7f02015e;
        public static final int ztv_playback_stop=0x7f020168;
    }


    public static final class color {
	public static final int ztv_greyborder=0x7f06000e;
	public static final int ztv_white=0x7f06000f;
	public static final int ztv_separator=0x7f06000d;
    }

    public static final class id {
        public static final int ztv_HeaderRow=0x7f070163;
        public static final int ztv_np_loading=0x7f07016c;
        public static final int ztv_dc_cancel=0x7f070168;
        public static final int ztv_mainList=0x7f070165;
        public static final int ztv_mainView=0x7f070181;
        public static final int ztv_timeText=0x7f07017e;
        public static final int ztv_progress=0x7f070182;
        public static final int ztv_previousButton=0x7f070173;
        public static final int ztv_controlsArea1=0x7f07016e;
        public static final int ztv_rowLayout=0x7f070169;
        public static final int ztv_playButton=0x7f070175;
        public static final int ztv_pauseButton=0x7f070174;
        public static final int ztv_stopButton=0x7f070176;
        public static final int ztv_nextButton=0x7f070177;
        public static final int ztv_mainLayout=0x7f070162;
        public static final int ztv_controlsLayout=0x7f070172;
	public static final int ztv_loop_button=0x7f070178;
        public static final int ztv_text=0x7f070183;
        public static final int ztv_name=0x7f07016a;
        public static final int ztv_dc_play_on=0x7f070166;
        public static final int ztv_timeTextShadow=0x7f07017d;
        public static final int ztv_volumeIndicator=0x7f07017b;
        public static final int ztv_volumeLayout=0x7f070179;
        public static final int ztv_np_logo=0x7f07016d;
        public static final int ztv_seekBar=0x7f07017c;
        public static final int ztv_dc_refresh=0x7f070164;
        public static final int ztv_seekLayout=0x7f070171;
        public static final int ztv_closebutton=0x7f070184;
        public static final int ztv_volumeBar=0x7f07017a;
        public static final int ztv_dc_more_info=0x7f070167;
        public static final int ztv_now_playing_pretext=0x7f07017f;
        public static final int ztv_now_playing_renderer=0x7f070170;
        public static final int ztv_now_playing_renderer_line=0x7f07016f;
        public static final int ztv_now_playing_title=0x7f070180;
        public static final int ztv_image=0x7f07016b;
    }


    public static final class layout {
        public static final int ztv_devicetest=0x7f03005e;
        public static final int ztv_devicechooser_listrow=0x7f03005d;
        public static final int ztv_devicechooser=0x7f03005c;
        public static final int ztv_sdk_overlay_incl_seek=0x7f030061;
        public static final int ztv_sdk_overlay_incl_controls1=0x7f030060;
        public static final int ztv_sdk_purchaseprogress=0x7f030063;
        public static final int ztv_sdk_overlay=0x7f03005f;
        public static final int ztv_sdk_overlay_incl_titlearea=0x7f030062;
    }


    public static final class string {

        /**
         * Title of the app.
         */
        public static final int ztv_app_name=0x7f08002e;
		public static final int ztv_ok=0x7f080033;
		public static final int ztv_cancel=0x7f080034;
		public static final int ztv_AppLogSent=0x7f08002f;
		public static final int ztv_ThankYouCoop=0x7f080030;
		public static final int ztv_SendLogFail=0x7f080031;
		public static final int ztv_TryAgainLater=0x7f080032;
		public static final int ztv_TypeApplePass=0x7f080035;
		public static final int ztv_ap_random=0x7f080036;
		public static final int ztv_ap_off=0x7f080037;
		public static final int ztv_ap_loop_1=0x7f080038;
		public static final int ztv_ap_loop_all=0x7f080039;
    }

    public static final class style {
		public static final int Theme_Transparent=0x7f0c0089;
		public static final int ztv_ProgressDialog1=0x7f0c0088;
		public static final int button=0x7f0c0087;
    }

}
