package com.beltavia.wereward;

public final class R {
    public static final class anim {
        public static final int slide_left_in=0x7f040000;
        public static final int slide_left_out=0x7f040001;
        public static final int slide_right_in=0x7f040002;
        public static final int slide_right_out=0x7f040003;
    }
    public static final class array {
        public static final int states=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int about_button=0x7f020000;
        public static final int about_button_pressed=0x7f020001;
        public static final int about_button_selector=0x7f020002;
        public static final int accounts=0x7f020003;
        public static final int approved_button_selector=0x7f020004;
        public static final int approved_off=0x7f020005;
        public static final int approved_on=0x7f020006;
        public static final int background=0x7f020007;
        public static final int bonus=0x7f020008;
        public static final int btn_share=0x7f020009;
        public static final int btn_share_pressed=0x7f02000a;
        public static final int btn_share_selector=0x7f02000b;
        public static final int businessprofile_claimarea=0x7f02000c;
        public static final int businessprofile_header=0x7f02000d;
        public static final int businessprofile_sectionhead=0x7f02000e;
        public static final int button_bar_back=0x7f02000f;
        public static final int button_shader=0x7f020010;
        public static final int cancel_button=0x7f020011;
        public static final int cancel_button_pressed=0x7f020012;
        public static final int cancel_button_selector=0x7f020013;
        public static final int cashoutinfo_back=0x7f020014;
        public static final int challenge_button_pressed=0x7f020015;
        public static final int challenge_button_selector=0x7f020016;
        public static final int check=0x7f020017;
        public static final int check_in_here_button=0x7f020018;
        public static final int checkin_button_selector=0x7f020019;
        public static final int checkmark=0x7f02001a;
        public static final int chops=0x7f02001b;
        public static final int claim_button=0x7f02001c;
        public static final int claim_button_pressed=0x7f02001d;
        public static final int claim_button_selector=0x7f02001e;
        public static final int claim_reward=0x7f02001f;
        public static final int claim_reward_pressed=0x7f020020;
        public static final int claim_reward_selector=0x7f020021;
        public static final int clock_new=0x7f020022;
        public static final int clock_new_rw=0x7f020023;
        public static final int complete_task_button=0x7f020024;
        public static final int complete_task_button_pressed=0x7f020025;
        public static final int complete_task_selector=0x7f020026;
        public static final int cool_button=0x7f020027;
        public static final int cool_button_pressed=0x7f020028;
        public static final int cool_button_selector=0x7f020029;
        public static final int declined_button_selector=0x7f02002a;
        public static final int declined_off=0x7f02002b;
        public static final int declined_on=0x7f02002c;
        public static final int declined_x_rw=0x7f02002d;
        public static final int disclosure=0x7f02002e;
        public static final int done_button=0x7f02002f;
        public static final int done_button_pressed=0x7f020030;
        public static final int done_button_selector=0x7f020031;
        public static final int email_link_button_selector=0x7f020032;
        public static final int facebook_off=0x7f020033;
        public static final int facebook_selected=0x7f020034;
        public static final int favorite_button=0x7f020035;
        public static final int favorite_button_pressed=0x7f020036;
        public static final int favorite_button_selector=0x7f020037;
        public static final int featured_small=0x7f020038;
        public static final int feedback_back=0x7f020039;
        public static final int feedback_button=0x7f02003a;
        public static final int feedback_button_pressed=0x7f02003b;
        public static final int feedback_button_selector=0x7f02003c;
        public static final int follow_izea_button=0x7f02003d;
        public static final int follow_izea_button_pressed=0x7f02003e;
        public static final int follow_izea_button_selector=0x7f02003f;
        public static final int follow_wereward_button=0x7f020040;
        public static final int follow_wereward_button_pressed=0x7f020041;
        public static final int follow_wereward_button_selector=0x7f020042;
        public static final int foursquare_off=0x7f020043;
        public static final int foursquare_selected=0x7f020044;
        public static final int geo_checkin_button=0x7f020045;
        public static final int geo_checkin_button_pressed=0x7f020046;
        public static final int green_pin=0x7f020047;
        public static final int header_bg=0x7f020048;
        public static final int holla_button=0x7f020049;
        public static final int holla_button_new=0x7f02004a;
        public static final int holla_button_new_pressed=0x7f02004b;
        public static final int holla_button_new_selector=0x7f02004c;
        public static final int holla_button_pressed=0x7f02004d;
        public static final int holla_button_selector=0x7f02004e;
        public static final int home_cell_pic_back=0x7f02004f;
        public static final int ic_menu_refresh=0x7f020050;
        public static final int icon=0x7f020051;
        public static final int info_header=0x7f020052;
        public static final int instructions_back=0x7f020053;
        public static final int new_challenge_button=0x7f020054;
        public static final int new_twitter_follow_button=0x7f020055;
        public static final int new_twitter_follow_button_pressed=0x7f020056;
        public static final int new_twitter_follow_button_selector=0x7f020057;
        public static final int orange_pin=0x7f020058;
        public static final int pending_button_selector=0x7f020059;
        public static final int pending_off=0x7f02005a;
        public static final int pending_on=0x7f02005b;
        public static final int people=0x7f02005c;
        public static final int people_button_selector=0x7f02005d;
        public static final int people_pressed=0x7f02005e;
        public static final int placeholder_business_image=0x7f02005f;
        public static final int places_icon15=0x7f020060;
        public static final int product_amount_back=0x7f020061;
        public static final int product_amount_back_2x=0x7f020062;
        public static final int products_icon15=0x7f020063;
        public static final int red_pin=0x7f020064;
        public static final int refer_button=0x7f020065;
        public static final int refer_button_pressed=0x7f020066;
        public static final int refer_button_selector=0x7f020067;
        public static final int refer_email_button=0x7f020068;
        public static final int refer_friends_new=0x7f020069;
        public static final int refer_friends_new_pressed=0x7f02006a;
        public static final int refer_friends_new_selector=0x7f02006b;
        public static final int refer_textbox=0x7f02006c;
        public static final int referback=0x7f02006d;
        public static final int referral_button_selector=0x7f02006e;
        public static final int referrals_off=0x7f02006f;
        public static final int referrals_on=0x7f020070;
        public static final int reward=0x7f020071;
        public static final int reward_amount_back=0x7f020072;
        public static final int reward_approved_back=0x7f020073;
        public static final int reward_button_back=0x7f020074;
        public static final int reward_button_selector=0x7f020075;
        public static final int reward_cash_out_history_button=0x7f020076;
        public static final int reward_cash_out_history_button_pressed=0x7f020077;
        public static final int reward_cash_out_history_button_selector=0x7f020078;
        public static final int reward_cash_out_via_paypal_button=0x7f020079;
        public static final int reward_cash_out_via_paypal_button_pressed=0x7f02007a;
        public static final int reward_cash_out_via_paypal_button_selector=0x7f02007b;
        public static final int reward_checkin_only=0x7f02007c;
        public static final int reward_declined_back=0x7f02007d;
        public static final int reward_header=0x7f02007e;
        public static final int reward_pressed=0x7f02007f;
        public static final int rewards=0x7f020080;
        public static final int sc=0x7f020081;
        public static final int separator_bar=0x7f020082;
        public static final int share_it_back=0x7f020083;
        public static final int shares=0x7f020084;
        public static final int shares_button_selector=0x7f020085;
        public static final int shares_pressed=0x7f020086;
        public static final int skip_button_selector=0x7f020087;
        public static final int skipbutton=0x7f020088;
        public static final int skipbutton_pressed=0x7f020089;
        public static final int slidey_back=0x7f02008a;
        public static final int splashv17=0x7f02008b;
        public static final int ss_button=0x7f02008c;
        public static final int ss_button_pressed=0x7f02008d;
        public static final int ss_button_selector=0x7f02008e;
        public static final int star_active=0x7f02008f;
        public static final int star_not_active=0x7f020090;
        public static final int submit_button=0x7f020091;
        public static final int submit_button_pressed=0x7f020092;
        public static final int submit_button_selector=0x7f020093;
        public static final int submitted_bar=0x7f020094;
        public static final int task_amount_back15=0x7f020095;
        public static final int tasks_icon15=0x7f020096;
        public static final int title_back=0x7f020097;
        public static final int twitter_off=0x7f020098;
        public static final int twitter_selected=0x7f020099;
        public static final int user_info_back=0x7f02009a;
        public static final int where_you_at_bar=0x7f02009b;
        public static final int wrbackground=0x7f02009c;
    }
    public static final class id {
        public static final int about_button=0x7f090010;
        public static final int about_segment=0x7f090018;
        public static final int ad_back=0x7f090014;
        public static final int ad_fore=0x7f090015;
        public static final int address_text=0x7f090067;
        public static final int addresstext=0x7f090057;
        public static final int android_where_you_at_text=0x7f09003c;
        public static final int approved_button=0x7f09005e;
        public static final int approved_description=0x7f09004f;
        public static final int avatarbackground=0x7f090035;
        public static final int bannerAd=0x7f09003b;
        public static final int biz_name=0x7f09000c;
        public static final int biz_text=0x7f090005;
        public static final int biz_wrote_text=0x7f090004;
        public static final int bonus=0x7f09002b;
        public static final int business_image=0x7f09000b;
        public static final int cancel_button=0x7f090006;
        public static final int cash_balance=0x7f090059;
        public static final int cashout_history_button=0x7f09005a;
        public static final int cashout_paypal_button=0x7f09005b;
        public static final int challenge_button=0x7f090055;
        public static final int checkmark=0x7f09004e;
        public static final int city_text=0x7f090068;
        public static final int claim_button=0x7f09001f;
        public static final int claim_description=0x7f090051;
        public static final int clock=0x7f090033;
        public static final int comeon=0x7f090064;
        public static final int comment_description=0x7f090054;
        public static final int comment_header=0x7f090053;
        public static final int cool_button=0x7f09003d;
        public static final int custom_dialog=0x7f090008;
        public static final int customer_service_id=0x7f090042;
        public static final int declined_button=0x7f09005f;
        public static final int distance=0x7f09000d;
        public static final int distancetext=0x7f090031;
        public static final int done_button=0x7f090065;
        public static final int email_button=0x7f090063;
        public static final int emptygallery=0x7f09001d;
        public static final int facebook_button=0x7f090027;
        public static final int facebook_check=0x7f090028;
        public static final int feedback_button=0x7f090045;
        public static final int feedback_text=0x7f090003;
        public static final int flyout=0x7f09003e;
        public static final int follow_izea_button=0x7f090043;
        public static final int follow_wereward_button=0x7f090044;
        public static final int foursquare_button=0x7f090029;
        public static final int foursquare_check=0x7f09002a;
        public static final int gallery=0x7f09001e;
        public static final int geo_checkin_button=0x7f09002d;
        public static final int highlight=0x7f090034;
        public static final int holla_button=0x7f09002c;
        public static final int holla_count=0x7f090024;
        public static final int holla_label=0x7f090022;
        public static final int holla_text=0x7f090023;
        public static final int id_value=0x7f090001;
        public static final int image=0x7f090009;
        public static final int lifetime_points=0x7f09005c;
        public static final int main_back=0x7f09004d;
        public static final int mapview=0x7f09003f;
        public static final int pending_button=0x7f09005d;
        public static final int people_button=0x7f090011;
        public static final int people_segment=0x7f09001a;
        public static final int phone=0x7f09000e;
        public static final int photobitmap=0x7f09002f;
        public static final int point_balance=0x7f090058;
        public static final int point_total=0x7f090050;
        public static final int points_text=0x7f090037;
        public static final int pointstext=0x7f090021;
        public static final int refer_button=0x7f090039;
        public static final int refer_empty=0x7f090061;
        public static final int referral_button=0x7f090060;
        public static final int referral_link=0x7f090062;
        public static final int reward_background=0x7f090020;
        public static final int reward_button=0x7f09000f;
        public static final int reward_image=0x7f090052;
        public static final int reward_segment=0x7f090013;
        public static final int rewardimage=0x7f090032;
        public static final int rewards_text=0x7f090038;
        public static final int row_background=0x7f090000;
        public static final int search_text=0x7f09003a;
        public static final int shares_button=0x7f090012;
        public static final int shares_segment=0x7f09001c;
        public static final int short_description=0x7f09004b;
        public static final int shorttext=0x7f09004c;
        public static final int simplepointstext=0x7f09002e;
        public static final int ssnfein_text=0x7f09006b;
        public static final int star_1_button=0x7f090046;
        public static final int star_2_button=0x7f090047;
        public static final int star_3_button=0x7f090048;
        public static final int star_4_button=0x7f090049;
        public static final int star_5_button=0x7f09004a;
        public static final int state_text=0x7f090069;
        public static final int submit_button=0x7f090007;
        public static final int task_detail_webview=0x7f090066;
        public static final int terms_label=0x7f090016;
        public static final int terms_text=0x7f090017;
        public static final int text=0x7f09000a;
        public static final int toptext=0x7f090030;
        public static final int transaction_amount=0x7f090002;
        public static final int twitter_button=0x7f090025;
        public static final int twitter_check=0x7f090026;
        public static final int twitter_follow_button=0x7f090056;
        public static final int useravatar=0x7f090036;
        public static final int version_name=0x7f090041;
        public static final int webview=0x7f090019;
        public static final int webview_people=0x7f09001b;
        public static final int zip_text=0x7f09006a;
        public static final int zoomview=0x7f090040;
    }
    public static final class layout {
        public static final int app_title=0x7f030000;
        public static final int cash_out_history_row=0x7f030001;
        public static final int cash_out_history_screen=0x7f030002;
        public static final int challenge_screen=0x7f030003;
        public static final int custom_notification=0x7f030004;
        public static final int establishment_detail_screen=0x7f030005;
        public static final int feedback_screen=0x7f030006;
        public static final int holla_screen=0x7f030007;
        public static final int home_biz_row=0x7f030008;
        public static final int home_screen=0x7f030009;
        public static final int instructions_screen=0x7f03000a;
        public static final int main=0x7f03000b;
        public static final int map_tap_dialog=0x7f03000c;
        public static final int mapview_screen=0x7f03000d;
        public static final int new_info_screen=0x7f03000e;
        public static final int pic_view_screen=0x7f03000f;
        public static final int post_claim_screen=0x7f030010;
        public static final int product_detail_screen=0x7f030011;
        public static final int product_list_screen=0x7f030012;
        public static final int product_row=0x7f030013;
        public static final int refer_screen=0x7f030014;
        public static final int reward_detail_screen=0x7f030015;
        public static final int rewards_row=0x7f030016;
        public static final int rewards_screen=0x7f030017;
        public static final int rewards_submitted_profile=0x7f030018;
        public static final int splash=0x7f030019;
        public static final int task_detail_screen=0x7f03001a;
        public static final int task_list_screen=0x7f03001b;
        public static final int task_row=0x7f03001c;
        public static final int task_share_screen=0x7f03001d;
        public static final int tax_info_screen=0x7f03001e;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int description=0x7f07000a;
        public static final int empty_cashout_label=0x7f070002;
        public static final int empty_tasks_label=0x7f070001;
        public static final int local_service_stopped=0x7f07000c;
        public static final int mapview_label=0x7f070006;
        public static final int point_balance_label=0x7f070004;
        public static final int rewards_balance_label=0x7f070005;
        public static final int search_hint=0x7f070009;
        public static final int search_invoke=0x7f070007;
        public static final int search_label=0x7f070008;
        public static final int state_prompt=0x7f07000b;
        public static final int where_you_at_text=0x7f070003;
    }
    public static final class style {
        public static final int WeRewardActivityTheme=0x7f080001;
        public static final int WeRewardLoginTheme=0x7f080002;
        public static final int WindowTitleBackground=0x7f080000;
    }
    public static final class styleable {
        /** Attributes that can be used with a Gallery.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Gallery_android_galleryItemBackground com.beltavia.wereward:android_galleryItemBackground}</code></td><td></td></tr>
           </table>
           @see #Gallery_android_galleryItemBackground
         */
        public static final int[] Gallery = {
            0x0101004c
        };
        /**
          <p>This symbol is the offset where the {@link android.R.attr#galleryItemBackground}
          attribute's value can be found in the {@link #Gallery} array.

          @attr name android:galleryItemBackground
        */
        public static final int Gallery_android_galleryItemBackground = 0;
    }
    public static final class xml {
        public static final int searchable=0x7f050000;
    }
}
