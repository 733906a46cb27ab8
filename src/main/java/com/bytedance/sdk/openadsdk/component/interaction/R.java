package com.bytedance.sdk.openadsdk.component.interaction;

public final class R {
  public static final class anim {
    public static final int tt_dislike_animation_dismiss = com.bytedance.R.anim.ۦۖ۫;
    
    public static final int tt_dislike_animation_show = com.bytedance.R.anim.ۦۖۨ;
  }
  
  public static final class color {
    public static final int tt_black = com.bytedance.R.color.ۦۖ۫;
    
    public static final int tt_cancle_bg = com.bytedance.R.color.ۦۖۨ;
    
    public static final int tt_divider = com.bytedance.R.color.ۦۖ۬;
    
    public static final int tt_download_app_name = com.bytedance.R.color.ۦۖۢ;
    
    public static final int tt_download_bar_background = com.bytedance.R.color.ۦۖ۠;
    
    public static final int tt_download_bar_background_new = com.bytedance.R.color.ۦۖۡ;
    
    public static final int tt_download_text_background = com.bytedance.R.color.ۦۖۦ;
    
    public static final int tt_draw_btn_back = com.bytedance.R.color.ۦۖۧ;
    
    public static final int tt_full_interaction_bar_background = com.bytedance.R.color.ۦۖۤ;
    
    public static final int tt_full_interaction_dialog_background = com.bytedance.R.color.ۦۖۥ;
    
    public static final int tt_full_screen_skip_bg = com.bytedance.R.color.ۦۖۚ;
    
    public static final int tt_full_status_bar_color = com.bytedance.R.color.ۦۖۛ;
    
    public static final int tt_header_font = com.bytedance.R.color.ۦۖۘ;
    
    public static final int tt_heise3 = com.bytedance.R.color.ۦۖۙ;
    
    public static final int tt_listview = com.bytedance.R.color.ۦۖ۟;
    
    public static final int tt_listview_press = com.bytedance.R.color.ۦۖۜ;
    
    public static final int tt_rating_comment = com.bytedance.R.color.ۥۡ۬ۗ;
    
    public static final int tt_rating_comment_vertical = com.bytedance.R.color.ۦۖۖ;
    
    public static final int tt_rating_star = com.bytedance.R.color.ۦۖۗ;
    
    public static final int tt_skip_red = com.bytedance.R.color.ۦۗ۫;
    
    public static final int tt_ssxinbaise4 = com.bytedance.R.color.ۦۗ۬;
    
    public static final int tt_ssxinbaise4_press = com.bytedance.R.color.ۦۗۤ;
    
    public static final int tt_ssxinheihui3 = com.bytedance.R.color.ۦۗۡ;
    
    public static final int tt_ssxinhongse1 = com.bytedance.R.color.ۦۗۢ;
    
    public static final int tt_ssxinmian1 = com.bytedance.R.color.ۦۗۧ;
    
    public static final int tt_ssxinmian11 = com.bytedance.R.color.ۦۗۨ;
    
    public static final int tt_ssxinmian15 = com.bytedance.R.color.ۦۗۥ;
    
    public static final int tt_ssxinmian6 = com.bytedance.R.color.O;
    
    public static final int tt_ssxinmian7 = com.bytedance.R.color.ۦۗۦ;
    
    public static final int tt_ssxinmian8 = com.bytedance.R.color.ۦۗۛ;
    
    public static final int tt_ssxinxian11 = com.bytedance.R.color.ۦۗۜ;
    
    public static final int tt_ssxinxian11_selected = com.bytedance.R.color.ۦۗۙ;
    
    public static final int tt_ssxinxian3 = com.bytedance.R.color.ۦۗۚ;
    
    public static final int tt_ssxinxian3_press = com.bytedance.R.color.ۦۗ۟;
    
    public static final int tt_ssxinzi12 = com.bytedance.R.color.ۦۗ۠;
    
    public static final int tt_ssxinzi15 = com.bytedance.R.color.ۦۗۗ;
    
    public static final int tt_ssxinzi4 = com.bytedance.R.color.ۦۗۘ;
    
    public static final int tt_ssxinzi9 = com.bytedance.R.color.ۦۗۖ;
    
    public static final int tt_text_font = com.bytedance.R.color.ۦۘ۬;
    
    public static final int tt_titlebar_background_dark = com.bytedance.R.color.ۦۘ۫;
    
    public static final int tt_titlebar_background_ffffff = com.bytedance.R.color.ۦۘۤ;
    
    public static final int tt_titlebar_background_light = com.bytedance.R.color.ۦۘۥ;
    
    public static final int tt_trans_black = com.bytedance.R.color.ۦۘۢ;
    
    public static final int tt_trans_half_black = com.bytedance.R.color.ۦۘۨ;
    
    public static final int tt_transparent = com.bytedance.R.color.ۦۘۦ;
    
    public static final int tt_video_player_text = com.bytedance.R.color.ۦۘۧ;
    
    public static final int tt_video_player_text_withoutnight = com.bytedance.R.color.ۦۘۜ;
    
    public static final int tt_video_playerbg_color = com.bytedance.R.color.ۦۘۚ;
    
    public static final int tt_video_shadow_color = com.bytedance.R.color.ۦۘۛ;
    
    public static final int tt_video_shaoow_color_fullscreen = com.bytedance.R.color.ۦۘ۠;
    
    public static final int tt_video_time_color = com.bytedance.R.color.ۦۘۡ;
    
    public static final int tt_video_traffic_tip_background_color = com.bytedance.R.color.ۦۘ۟;
    
    public static final int tt_video_transparent = com.bytedance.R.color.ۦۘۘ;
    
    public static final int tt_white = com.bytedance.R.color.ۦۘۙ;
  }
  
  public static final class dimen {
    public static final int tt_video_container_maxheight = com.bytedance.R.dimen.ۦۖ۫;
    
    public static final int tt_video_container_minheight = com.bytedance.R.dimen.ۦۖۨ;
    
    public static final int tt_video_cover_padding_horizon = com.bytedance.R.dimen.ۦۖ۬;
    
    public static final int tt_video_cover_padding_vertical = com.bytedance.R.dimen.ۦۖۢ;
  }
  
  public static final class drawable {
    public static final int tt_ad_backup_bg_top_right = com.bytedance.R.drawable.ۦۖ۫;
    
    public static final int tt_ad_backup_bk = com.bytedance.R.drawable.ۦۖۨ;
    
    public static final int tt_ad_backup_bk2 = com.bytedance.R.drawable.ۦۖ۬;
    
    public static final int tt_ad_cover_btn_begin_bg = com.bytedance.R.drawable.ۦۖۢ;
    
    public static final int tt_ad_cover_btn_draw_begin_bg = com.bytedance.R.drawable.ۦۖ۠;
    
    public static final int tt_ad_download_progress_bar_horizontal = com.bytedance.R.drawable.ۦۖۡ;
    
    public static final int tt_ad_logo = com.bytedance.R.drawable.ۦۖۦ;
    
    public static final int tt_ad_logo_background = com.bytedance.R.drawable.ۦۖۧ;
    
    public static final int tt_ad_logo_new = com.bytedance.R.drawable.ۦۖۤ;
    
    public static final int tt_ad_skip_btn_bg = com.bytedance.R.drawable.ۦۖۥ;
    
    public static final int tt_back_video = com.bytedance.R.drawable.ۦۖۚ;
    
    public static final int tt_backup_btn_1 = com.bytedance.R.drawable.ۦۖۛ;
    
    public static final int tt_backup_btn_2 = com.bytedance.R.drawable.ۦۖۘ;
    
    public static final int tt_browser_download_selector = com.bytedance.R.drawable.ۦۖۙ;
    
    public static final int tt_browser_progress_style = com.bytedance.R.drawable.ۦۖ۟;
    
    public static final int tt_circle_solid_mian = com.bytedance.R.drawable.ۦۖۜ;
    
    public static final int tt_close_move_detail = com.bytedance.R.drawable.ۥۡ۬ۗ;
    
    public static final int tt_close_move_details_normal = com.bytedance.R.drawable.ۦۖۖ;
    
    public static final int tt_close_move_details_pressed = com.bytedance.R.drawable.ۦۖۗ;
    
    public static final int tt_comment_tv = com.bytedance.R.drawable.ۦۗ۫;
    
    public static final int tt_custom_dialog_bg = com.bytedance.R.drawable.ۦۗ۬;
    
    public static final int tt_detail_video_btn_bg = com.bytedance.R.drawable.ۦۗۤ;
    
    public static final int tt_dislike_bottom_seletor = com.bytedance.R.drawable.ۦۗۡ;
    
    public static final int tt_dislike_cancle_bg_selector = com.bytedance.R.drawable.ۦۗۢ;
    
    public static final int tt_dislike_dialog_bg = com.bytedance.R.drawable.ۦۗۧ;
    
    public static final int tt_dislike_icon = com.bytedance.R.drawable.ۦۗۨ;
    
    public static final int tt_dislike_icon2 = com.bytedance.R.drawable.ۦۗۥ;
    
    public static final int tt_dislike_middle_seletor = com.bytedance.R.drawable.O;
    
    public static final int tt_dislike_top_bg = com.bytedance.R.drawable.ۦۗۦ;
    
    public static final int tt_dislike_top_seletor = com.bytedance.R.drawable.ۦۗۛ;
    
    public static final int tt_download_corner_bg = com.bytedance.R.drawable.ۦۗۜ;
    
    public static final int tt_draw_back_bg = com.bytedance.R.drawable.ۦۗۙ;
    
    public static final int tt_enlarge_video = com.bytedance.R.drawable.ۦۗۚ;
    
    public static final int tt_forward_video = com.bytedance.R.drawable.ۦۗ۟;
    
    public static final int tt_install_bk = com.bytedance.R.drawable.ۦۗ۠;
    
    public static final int tt_install_btn_bk = com.bytedance.R.drawable.ۦۗۗ;
    
    public static final int tt_leftbackbutton_titlebar_photo_preview = com.bytedance.R.drawable.ۦۗۘ;
    
    public static final int tt_leftbackicon_selector = com.bytedance.R.drawable.ۦۗۖ;
    
    public static final int tt_leftbackicon_selector_for_dark = com.bytedance.R.drawable.ۦۘ۬;
    
    public static final int tt_lefterbackicon_titlebar = com.bytedance.R.drawable.ۦۘ۫;
    
    public static final int tt_lefterbackicon_titlebar_for_dark = com.bytedance.R.drawable.ۦۘۤ;
    
    public static final int tt_lefterbackicon_titlebar_press = com.bytedance.R.drawable.ۦۘۥ;
    
    public static final int tt_lefterbackicon_titlebar_press_for_dark = com.bytedance.R.drawable.ۦۘۢ;
    
    public static final int tt_mute = com.bytedance.R.drawable.ۦۘۨ;
    
    public static final int tt_mute_btn_bg = com.bytedance.R.drawable.ۦۘۦ;
    
    public static final int tt_new_pause_video = com.bytedance.R.drawable.ۦۘۧ;
    
    public static final int tt_new_pause_video_press = com.bytedance.R.drawable.ۦۘۜ;
    
    public static final int tt_new_play_video = com.bytedance.R.drawable.ۦۘۚ;
    
    public static final int tt_normalscreen_loading = com.bytedance.R.drawable.ۦۘۛ;
    
    public static final int tt_pangle_ad_banner_logo_bg = com.bytedance.R.drawable.ۦۘ۠;
    
    public static final int tt_pangle_ad_close_btn_bg = com.bytedance.R.drawable.ۦۘۡ;
    
    public static final int tt_pangle_ad_close_drawable = com.bytedance.R.drawable.ۦۘ۟;
    
    public static final int tt_pangle_ad_logo_bg = com.bytedance.R.drawable.ۦۘۘ;
    
    public static final int tt_pangle_ad_mute_btn_bg = com.bytedance.R.drawable.ۦۘۙ;
    
    public static final int tt_pangle_ad_ratingbar_style = com.bytedance.R.drawable.ۦۘۖ;
    
    public static final int tt_pangle_banner_btn_bg = com.bytedance.R.drawable.ۦۘۗ;
    
    public static final int tt_pangle_btn_bg = com.bytedance.R.drawable.ۦۙ۫;
    
    public static final int tt_pangle_close_icon = com.bytedance.R.drawable.ۦۙ۬;
    
    public static final int tt_pangle_logo_red = com.bytedance.R.drawable.ۦۙۥ;
    
    public static final int tt_pangle_star_empty_bg = com.bytedance.R.drawable.ۦۙۦ;
    
    public static final int tt_pangle_star_full_bg = com.bytedance.R.drawable.ۦۙۤ;
    
    public static final int tt_play_movebar_textpage = com.bytedance.R.drawable.ۦۙۧ;
    
    public static final int tt_playable_btn_bk = com.bytedance.R.drawable.ۦۙۨ;
    
    public static final int tt_playable_progress_style = com.bytedance.R.drawable.ۦۙۛ;
    
    public static final int tt_privacy_back_icon = com.bytedance.R.drawable.ۦۙۜ;
    
    public static final int tt_privacy_bg = com.bytedance.R.drawable.ۦۙۡ;
    
    public static final int tt_privacy_btn_bg = com.bytedance.R.drawable.ۦۙۢ;
    
    public static final int tt_privacy_webview_bg = com.bytedance.R.drawable.ۦۙ۟;
    
    public static final int tt_refreshing_video_textpage = com.bytedance.R.drawable.ۦۙ۠;
    
    public static final int tt_refreshing_video_textpage_normal = com.bytedance.R.drawable.ۦۙۖ;
    
    public static final int tt_refreshing_video_textpage_pressed = com.bytedance.R.drawable.ۦۙۙ;
    
    public static final int tt_reward_countdown_bg = com.bytedance.R.drawable.ۦۙۚ;
    
    public static final int tt_reward_dislike_icon = com.bytedance.R.drawable.ۦۙۗ;
    
    public static final int tt_reward_full_new_bar_bg = com.bytedance.R.drawable.ۦۙۘ;
    
    public static final int tt_reward_full_new_bar_btn_bg = com.bytedance.R.drawable.ۦۚ۬;
    
    public static final int tt_reward_full_video_backup_btn_bg = com.bytedance.R.drawable.ۦۚۦ;
    
    public static final int tt_reward_video_download_btn_bg = com.bytedance.R.drawable.ۦۚۧ;
    
    public static final int tt_seek_progress = com.bytedance.R.drawable.ۦۚۤ;
    
    public static final int tt_seek_thumb = com.bytedance.R.drawable.ۦۚۥ;
    
    public static final int tt_seek_thumb_fullscreen = com.bytedance.R.drawable.ۦۚ۫;
    
    public static final int tt_seek_thumb_fullscreen_press = com.bytedance.R.drawable.ۦۚۨ;
    
    public static final int tt_seek_thumb_fullscreen_selector = com.bytedance.R.drawable.ۦۚ۟;
    
    public static final int tt_seek_thumb_normal = com.bytedance.R.drawable.ۦۚۜ;
    
    public static final int tt_seek_thumb_press = com.bytedance.R.drawable.ۦۚۢ;
    
    public static final int tt_shadow_btn_back = com.bytedance.R.drawable.ۦۚ۠;
    
    public static final int tt_shadow_btn_back_withoutnight = com.bytedance.R.drawable.ۦۚۡ;
    
    public static final int tt_shadow_fullscreen_top = com.bytedance.R.drawable.ۦۚۖ;
    
    public static final int tt_shadow_lefterback_titlebar = com.bytedance.R.drawable.ۦۚۗ;
    
    public static final int tt_shadow_lefterback_titlebar_press = com.bytedance.R.drawable.ۦۚۚ;
    
    public static final int tt_shadow_lefterback_titlebar_press_withoutnight = com.bytedance.R.drawable.ۦۚۛ;
    
    public static final int tt_shadow_lefterback_titlebar_withoutnight = com.bytedance.R.drawable.ۦۚۘ;
    
    public static final int tt_shrink_fullscreen = com.bytedance.R.drawable.ۦۚۙ;
    
    public static final int tt_shrink_video = com.bytedance.R.drawable.ۦۛۧ;
    
    public static final int tt_skip_text_bg = com.bytedance.R.drawable.ۦۛۨ;
    
    public static final int tt_splash_mute = com.bytedance.R.drawable.ۦۛۥ;
    
    public static final int tt_splash_unmute = com.bytedance.R.drawable.ۦۛۦ;
    
    public static final int tt_star_empty_bg = com.bytedance.R.drawable.ۦۛ۫;
    
    public static final int tt_star_full_bg = com.bytedance.R.drawable.ۦۛ۬;
    
    public static final int tt_stop_movebar_textpage = com.bytedance.R.drawable.ۦۛ۟;
    
    public static final int tt_suggestion_logo = com.bytedance.R.drawable.ۦۛ۠;
    
    public static final int tt_titlebar_close = com.bytedance.R.drawable.ۦۛۤ;
    
    public static final int tt_titlebar_close_drawable = com.bytedance.R.drawable.ۦۛۡ;
    
    public static final int tt_titlebar_close_for_dark = com.bytedance.R.drawable.ۦۛۢ;
    
    public static final int tt_titlebar_close_press = com.bytedance.R.drawable.ۦۛۗ;
    
    public static final int tt_titlebar_close_press_for_dark = com.bytedance.R.drawable.ۦۛۘ;
    
    public static final int tt_titlebar_close_seletor = com.bytedance.R.drawable.ۦۛۖ;
    
    public static final int tt_titlebar_close_seletor_for_dark = com.bytedance.R.drawable.ۦۛۛ;
    
    public static final int tt_unmute = com.bytedance.R.drawable.ۦۛۜ;
    
    public static final int tt_video_black_desc_gradient = com.bytedance.R.drawable.ۦۛۙ;
    
    public static final int tt_video_close = com.bytedance.R.drawable.ۦۛۚ;
    
    public static final int tt_video_close_drawable = com.bytedance.R.drawable.ۦۥۗۗ;
    
    public static final int tt_video_loading_progress_bar = com.bytedance.R.drawable.ۦۜۨ;
    
    public static final int tt_video_progress = com.bytedance.R.drawable.ۦۜۦ;
    
    public static final int tt_video_progress_drawable = com.bytedance.R.drawable.ۦۜۧ;
    
    public static final int tt_video_traffic_continue_play_bg = com.bytedance.R.drawable.ۦۜ۬;
    
    public static final int tt_white_lefterbackicon_titlebar = com.bytedance.R.drawable.ۦۜ۫;
    
    public static final int tt_white_lefterbackicon_titlebar_press = com.bytedance.R.drawable.ۦۜ۠;
  }
  
  public static final class id {
    public static final int pangle_banner_root_view = com.bytedance.R.id.ۦۖ۫;
    
    public static final int ratio_frame_layout = com.bytedance.R.id.ۦۖۨ;
    
    public static final int ratio_image_view = com.bytedance.R.id.ۦۖ۬;
    
    public static final int tt_ad_close = com.bytedance.R.id.ۦۖۢ;
    
    public static final int tt_ad_logo = com.bytedance.R.id.ۦۖۡ;
    
    public static final int tt_ad_logo_layout = com.bytedance.R.id.ۦۖۦ;
    
    public static final int tt_ad_website = com.bytedance.R.id.ۦۖۧ;
    
    public static final int tt_backup_draw_bg = com.bytedance.R.id.ۦۖۤ;
    
    public static final int tt_backup_logoLayout = com.bytedance.R.id.ۦۖۥ;
    
    public static final int tt_battery_time_layout = com.bytedance.R.id.ۦۖۚ;
    
    public static final int tt_browser_download_btn = com.bytedance.R.id.ۦۖۛ;
    
    public static final int tt_browser_download_btn_stub = com.bytedance.R.id.ۦۖۘ;
    
    public static final int tt_browser_progress = com.bytedance.R.id.ۦۖۙ;
    
    public static final int tt_browser_titlebar_dark_view_stub = com.bytedance.R.id.ۦۖ۟;
    
    public static final int tt_browser_titlebar_view_stub = com.bytedance.R.id.ۦۖۜ;
    
    public static final int tt_browser_webview = com.bytedance.R.id.ۥۡ۬ۗ;
    
    public static final int tt_browser_webview_loading = com.bytedance.R.id.ۦۖۖ;
    
    public static final int tt_bu_close = com.bytedance.R.id.ۦۖۗ;
    
    public static final int tt_bu_desc = com.bytedance.R.id.ۦۗ۫;
    
    public static final int tt_bu_dislike = com.bytedance.R.id.ۦۗ۬;
    
    public static final int tt_bu_download = com.bytedance.R.id.ۦۗۤ;
    
    public static final int tt_bu_icon = com.bytedance.R.id.ۦۗۡ;
    
    public static final int tt_bu_img = com.bytedance.R.id.ۦۗۢ;
    
    public static final int tt_bu_img_1 = com.bytedance.R.id.ۦۗۧ;
    
    public static final int tt_bu_img_2 = com.bytedance.R.id.ۦۗۨ;
    
    public static final int tt_bu_img_3 = com.bytedance.R.id.ۦۗۥ;
    
    public static final int tt_bu_img_container = com.bytedance.R.id.O;
    
    public static final int tt_bu_img_content = com.bytedance.R.id.ۦۗۦ;
    
    public static final int tt_bu_name = com.bytedance.R.id.ۦۗۛ;
    
    public static final int tt_bu_score = com.bytedance.R.id.ۦۗۜ;
    
    public static final int tt_bu_score_bar = com.bytedance.R.id.ۦۗۙ;
    
    public static final int tt_bu_title = com.bytedance.R.id.ۦۗۚ;
    
    public static final int tt_bu_total_title = com.bytedance.R.id.ۦۗ۟;
    
    public static final int tt_bu_video_container = com.bytedance.R.id.ۦۗ۠;
    
    public static final int tt_bu_video_container_inner = com.bytedance.R.id.ۦۗۗ;
    
    public static final int tt_bu_video_icon = com.bytedance.R.id.ۦۗۘ;
    
    public static final int tt_bu_video_name1 = com.bytedance.R.id.ۦۗۖ;
    
    public static final int tt_bu_video_name2 = com.bytedance.R.id.ۦۘ۬;
    
    public static final int tt_bu_video_score = com.bytedance.R.id.ۦۘ۫;
    
    public static final int tt_bu_video_score_bar = com.bytedance.R.id.ۦۘۤ;
    
    public static final int tt_column_line = com.bytedance.R.id.ۦۘۨ;
    
    public static final int tt_dislike_header_back = com.bytedance.R.id.ۦۘۜ;
    
    public static final int tt_dislike_header_tv = com.bytedance.R.id.ۦۘۚ;
    
    public static final int tt_dislike_line1 = com.bytedance.R.id.ۦۘۛ;
    
    public static final int tt_dislike_title_content = com.bytedance.R.id.ۦۘ۠;
    
    public static final int tt_filer_words_lv = com.bytedance.R.id.ۦۘۡ;
    
    public static final int tt_filer_words_lv_second = com.bytedance.R.id.ۦۘ۟;
    
    public static final int tt_group_image1 = com.bytedance.R.id.ۦۙۡ;
    
    public static final int tt_group_image2 = com.bytedance.R.id.ۦۙۢ;
    
    public static final int tt_group_image3 = com.bytedance.R.id.ۦۙ۟;
    
    public static final int tt_image = com.bytedance.R.id.ۦۙ۠;
    
    public static final int tt_image_layout = com.bytedance.R.id.ۦۙۙ;
    
    public static final int tt_info_layout = com.bytedance.R.id.ۦۙۚ;
    
    public static final int tt_insert_ad_img = com.bytedance.R.id.ۦۙۗ;
    
    public static final int tt_insert_ad_logo = com.bytedance.R.id.ۦۙۘ;
    
    public static final int tt_insert_ad_text = com.bytedance.R.id.ۦۚ۬;
    
    public static final int tt_insert_dislike_icon_img = com.bytedance.R.id.ۦۚۦ;
    
    public static final int tt_insert_express_ad_fl = com.bytedance.R.id.ۦۚۧ;
    
    public static final int tt_install_btn_no = com.bytedance.R.id.ۦۚۤ;
    
    public static final int tt_install_btn_yes = com.bytedance.R.id.ۦۚۥ;
    
    public static final int tt_install_content = com.bytedance.R.id.ۦۚ۫;
    
    public static final int tt_install_title = com.bytedance.R.id.ۦۚۨ;
    
    public static final int tt_item_arrow = com.bytedance.R.id.ۦۚ۟;
    
    public static final int tt_item_tv = com.bytedance.R.id.ۦۚۜ;
    
    public static final int tt_layout_image_group = com.bytedance.R.id.ۦۚۢ;
    
    public static final int tt_main_image = com.bytedance.R.id.ۦۚ۠;
    
    public static final int tt_message = com.bytedance.R.id.ۦۚۡ;
    
    public static final int tt_native_video_container = com.bytedance.R.id.ۦۚۖ;
    
    public static final int tt_native_video_frame = com.bytedance.R.id.ۦۚۗ;
    
    public static final int tt_native_video_img_cover = com.bytedance.R.id.ۦۚۚ;
    
    public static final int tt_native_video_img_cover_viewStub = com.bytedance.R.id.ۦۚۛ;
    
    public static final int tt_native_video_img_id = com.bytedance.R.id.ۦۚۘ;
    
    public static final int tt_native_video_layout = com.bytedance.R.id.ۦۚۙ;
    
    public static final int tt_native_video_play = com.bytedance.R.id.ۦۛۧ;
    
    public static final int tt_native_video_titlebar = com.bytedance.R.id.ۦۛۨ;
    
    public static final int tt_negtive = com.bytedance.R.id.ۦۛۥ;
    
    public static final int tt_pangle_ad_btn = com.bytedance.R.id.ۦۛۦ;
    
    public static final int tt_pangle_ad_close_layout = com.bytedance.R.id.ۦۛ۫;
    
    public static final int tt_pangle_ad_content = com.bytedance.R.id.ۦۛ۬;
    
    public static final int tt_pangle_ad_content_layout = com.bytedance.R.id.ۦۛ۟;
    
    public static final int tt_pangle_ad_icon = com.bytedance.R.id.ۦۛ۠;
    
    public static final int tt_pangle_ad_icon_adapter = com.bytedance.R.id.ۦۛۤ;
    
    public static final int tt_pangle_ad_image_layout = com.bytedance.R.id.ۦۛۡ;
    
    public static final int tt_pangle_ad_logo = com.bytedance.R.id.ۦۛۢ;
    
    public static final int tt_pangle_ad_main_img = com.bytedance.R.id.ۦۛۗ;
    
    public static final int tt_pangle_ad_root = com.bytedance.R.id.ۦۛۘ;
    
    public static final int tt_pangle_ad_score = com.bytedance.R.id.ۦۛۖ;
    
    public static final int tt_pangle_ad_score_num = com.bytedance.R.id.ۦۛۛ;
    
    public static final int tt_pangle_ad_title = com.bytedance.R.id.ۦۛۜ;
    
    public static final int tt_playable_ad_close = com.bytedance.R.id.ۦۛۙ;
    
    public static final int tt_playable_ad_close_layout = com.bytedance.R.id.ۦۛۚ;
    
    public static final int tt_positive = com.bytedance.R.id.ۦۜۧ;
    
    public static final int tt_privacy_accept_btn = com.bytedance.R.id.ۦۜ۬;
    
    public static final int tt_privacy_back = com.bytedance.R.id.ۦۜ۫;
    
    public static final int tt_privacy_back_layout = com.bytedance.R.id.ۦۜ۠;
    
    public static final int tt_privacy_introduce_msg = com.bytedance.R.id.ۦۜۡ;
    
    public static final int tt_privacy_reject_btn = com.bytedance.R.id.ۦۜ۟;
    
    public static final int tt_privacy_webview = com.bytedance.R.id.ۦۜۤ;
    
    public static final int tt_rl_download = com.bytedance.R.id.ۦۤۧۗ;
    
    public static final int tt_root_view = com.bytedance.R.id.ۦ۠ۘ;
    
    public static final int tt_score_val = com.bytedance.R.id.ۦ۠ۙ;
    
    public static final int tt_splash_ad_gif = com.bytedance.R.id.ۦ۠ۖ;
    
    public static final int tt_splash_express_container = com.bytedance.R.id.ۦ۠ۗ;
    
    public static final int tt_splash_skip_btn = com.bytedance.R.id.ۦ۟۫;
    
    public static final int tt_splash_video_ad_mute = com.bytedance.R.id.ۦ۟۬;
    
    public static final int tt_splash_video_container = com.bytedance.R.id.ۥۡۧۗ;
    
    public static final int tt_title = com.bytedance.R.id.ۦ۟ۤ;
    
    public static final int tt_titlebar_back = com.bytedance.R.id.ۦ۟ۡ;
    
    public static final int tt_titlebar_close = com.bytedance.R.id.ۦ۟ۢ;
    
    public static final int tt_titlebar_title = com.bytedance.R.id.ۦ۟ۧ;
    
    public static final int tt_video_ad_bottom_layout = com.bytedance.R.id.ۦ۟ۙ;
    
    public static final int tt_video_ad_button = com.bytedance.R.id.ۦ۟ۚ;
    
    public static final int tt_video_ad_button_draw = com.bytedance.R.id.ۦ۟۟;
    
    public static final int tt_video_ad_close = com.bytedance.R.id.ۦ۟۠;
    
    public static final int tt_video_ad_cover = com.bytedance.R.id.ۦۡۙ;
    
    public static final int tt_video_ad_cover_center_layout = com.bytedance.R.id.ۦۡۚ;
    
    public static final int tt_video_ad_cover_center_layout_draw = com.bytedance.R.id.ۦۡۗ;
    
    public static final int tt_video_ad_covers = com.bytedance.R.id.ۦۡۘ;
    
    public static final int tt_video_ad_finish_cover_image = com.bytedance.R.id.ۦ۠۬;
    
    public static final int tt_video_ad_full_screen = com.bytedance.R.id.ۦ۠۫;
    
    public static final int tt_video_ad_logo_image = com.bytedance.R.id.ۦ۠ۤ;
    
    public static final int tt_video_ad_name = com.bytedance.R.id.ۦ۠ۥ;
    
    public static final int tt_video_ad_replay = com.bytedance.R.id.ۦ۠ۢ;
    
    public static final int tt_video_back = com.bytedance.R.id.ۦ۠ۨ;
    
    public static final int tt_video_btn_ad_image_tv = com.bytedance.R.id.ۦ۠ۦ;
    
    public static final int tt_video_close = com.bytedance.R.id.ۦ۠ۧ;
    
    public static final int tt_video_current_time = com.bytedance.R.id.ۦ۠ۜ;
    
    public static final int tt_video_draw_layout_viewStub = com.bytedance.R.id.ۦ۠ۚ;
    
    public static final int tt_video_fullscreen_back = com.bytedance.R.id.ۦ۠ۛ;
    
    public static final int tt_video_loading_cover_image = com.bytedance.R.id.ۦ۠۠;
    
    public static final int tt_video_loading_progress = com.bytedance.R.id.ۦ۠ۡ;
    
    public static final int tt_video_loading_retry = com.bytedance.R.id.ۦ۠۟;
    
    public static final int tt_video_loading_retry_layout = com.bytedance.R.id.ۦۢۖ;
    
    public static final int tt_video_play = com.bytedance.R.id.ۦۢۗ;
    
    public static final int tt_video_progress = com.bytedance.R.id.ۦۢۚ;
    
    public static final int tt_video_retry = com.bytedance.R.id.ۦۢۛ;
    
    public static final int tt_video_retry_des = com.bytedance.R.id.ۦۢۘ;
    
    public static final int tt_video_seekbar = com.bytedance.R.id.ۦۡ۬;
    
    public static final int tt_video_time_left_time = com.bytedance.R.id.ۦۡۥ;
    
    public static final int tt_video_time_play = com.bytedance.R.id.ۦۡۦ;
    
    public static final int tt_video_title = com.bytedance.R.id.ۦۡۤ;
    
    public static final int tt_video_top_layout = com.bytedance.R.id.ۦۤ۬ۗ;
    
    public static final int tt_video_top_title = com.bytedance.R.id.ۦۡۧ;
    
    public static final int tt_video_traffic_continue_play_btn = com.bytedance.R.id.ۦۡۨ;
    
    public static final int tt_video_traffic_continue_play_tv = com.bytedance.R.id.ۦۡۛ;
    
    public static final int tt_video_traffic_tip_layout = com.bytedance.R.id.ۦۡۜ;
    
    public static final int tt_video_traffic_tip_layout_viewStub = com.bytedance.R.id.ۦۡۡ;
    
    public static final int tt_video_traffic_tip_tv = com.bytedance.R.id.ۦۡۢ;
  }
  
  public static final class integer {
    public static final int tt_video_progress_max = com.bytedance.R.integer.ۦۖ۫;
  }
  
  public static final class layout {
    public static final int tt_activity_ttlandingpage = com.bytedance.R.layout.ۦۗ۫;
    
    public static final int tt_activity_ttlandingpage_playable = com.bytedance.R.layout.ۦۗ۬;
    
    public static final int tt_activity_videolandingpage = com.bytedance.R.layout.ۦۗۤ;
    
    public static final int tt_activity_website = com.bytedance.R.layout.ۦۗۡ;
    
    public static final int tt_backup_ad = com.bytedance.R.layout.ۦۗۢ;
    
    public static final int tt_backup_ad1 = com.bytedance.R.layout.ۦۗۧ;
    
    public static final int tt_backup_ad2 = com.bytedance.R.layout.ۦۗۨ;
    
    public static final int tt_backup_ad_round_top_right = com.bytedance.R.layout.ۦۗۥ;
    
    public static final int tt_backup_banner_layout1 = com.bytedance.R.layout.O;
    
    public static final int tt_backup_banner_layout2 = com.bytedance.R.layout.ۦۗۦ;
    
    public static final int tt_backup_banner_layout3 = com.bytedance.R.layout.ۦۗۛ;
    
    public static final int tt_backup_banner_layout4 = com.bytedance.R.layout.ۦۗۜ;
    
    public static final int tt_backup_banner_layout4_video = com.bytedance.R.layout.ۦۗۙ;
    
    public static final int tt_backup_draw = com.bytedance.R.layout.ۦۗۚ;
    
    public static final int tt_backup_feed_horizontal = com.bytedance.R.layout.ۦۗ۟;
    
    public static final int tt_backup_feed_img_group = com.bytedance.R.layout.ۦۗ۠;
    
    public static final int tt_backup_feed_img_small = com.bytedance.R.layout.ۦۗۗ;
    
    public static final int tt_backup_feed_vertical = com.bytedance.R.layout.ۦۗۘ;
    
    public static final int tt_backup_feed_video = com.bytedance.R.layout.ۦۗۖ;
    
    public static final int tt_backup_full_reward = com.bytedance.R.layout.ۦۘ۬;
    
    public static final int tt_backup_insert_layout1 = com.bytedance.R.layout.ۦۘ۫;
    
    public static final int tt_backup_insert_layout2 = com.bytedance.R.layout.ۦۘۤ;
    
    public static final int tt_backup_insert_layout2_3 = com.bytedance.R.layout.ۦۘۥ;
    
    public static final int tt_backup_insert_layout2_image_1_1 = com.bytedance.R.layout.ۦۘۢ;
    
    public static final int tt_backup_insert_layout3 = com.bytedance.R.layout.ۦۘۨ;
    
    public static final int tt_backup_insert_layout3_2_image_191_1 = com.bytedance.R.layout.ۦۘۦ;
    
    public static final int tt_backup_insert_layout3_2_image_1_1 = com.bytedance.R.layout.ۦۘۧ;
    
    public static final int tt_browser_download_layout = com.bytedance.R.layout.ۦۘۜ;
    
    public static final int tt_browser_titlebar = com.bytedance.R.layout.ۦۘۚ;
    
    public static final int tt_browser_titlebar_for_dark = com.bytedance.R.layout.ۦۘۛ;
    
    public static final int tt_custom_dailog_layout = com.bytedance.R.layout.ۦۘ۠;
    
    public static final int tt_dialog_listview_item = com.bytedance.R.layout.ۦۘۡ;
    
    public static final int tt_dislike_dialog_layout = com.bytedance.R.layout.ۦۘ۟;
    
    public static final int tt_insert_ad_layout = com.bytedance.R.layout.ۦۘۘ;
    
    public static final int tt_install_dialog_layout = com.bytedance.R.layout.ۦۘۙ;
    
    public static final int tt_native_video_ad_view = com.bytedance.R.layout.ۦۙۛ;
    
    public static final int tt_native_video_img_cover_layout = com.bytedance.R.layout.ۦۙۜ;
    
    public static final int tt_pangle_ad_banner_layout_600_150 = com.bytedance.R.layout.ۦۙۡ;
    
    public static final int tt_pangle_ad_banner_layout_600_300 = com.bytedance.R.layout.ۦۙۢ;
    
    public static final int tt_pangle_ad_instersitial_layout_2_3 = com.bytedance.R.layout.ۦۙ۟;
    
    public static final int tt_pangle_ad_instersitial_layout_3_2 = com.bytedance.R.layout.ۦۙ۠;
    
    public static final int tt_pangle_ad_instersitial_layout_3_2_1_1 = com.bytedance.R.layout.ۦۙۖ;
    
    public static final int tt_pangle_native_image_video_layout = com.bytedance.R.layout.ۦۙۙ;
    
    public static final int tt_privacy_dialog = com.bytedance.R.layout.ۦۙۗ;
    
    public static final int tt_splash_view = com.bytedance.R.layout.ۦۙۘ;
    
    public static final int tt_video_ad_cover_layout = com.bytedance.R.layout.ۦۚۤ;
    
    public static final int tt_video_detail_layout = com.bytedance.R.layout.ۦۚۥ;
    
    public static final int tt_video_draw_btn_layout = com.bytedance.R.layout.ۦۚ۫;
    
    public static final int tt_video_play_layout_for_live = com.bytedance.R.layout.ۦۚۨ;
    
    public static final int tt_video_traffic_tip = com.bytedance.R.layout.ۦۚ۟;
    
    public static final int tt_video_traffic_tips_layout = com.bytedance.R.layout.ۦۚۜ;
  }
  
  public static final class string {
    public static final int ad = com.bytedance.R.string.ۦۖ۫;
    
    public static final int app_name = com.bytedance.R.string.ۦۖۨ;
    
    public static final int no_thank_you = com.bytedance.R.string.ۦۖ۬;
    
    public static final int star_4_8 = com.bytedance.R.string.ۦۖۢ;
    
    public static final int tt_00_00 = com.bytedance.R.string.ۦۖ۠;
    
    public static final int tt_ad = com.bytedance.R.string.ۦۖۡ;
    
    public static final int tt_ad_clicked_text = com.bytedance.R.string.ۦۖۦ;
    
    public static final int tt_ad_close_text = com.bytedance.R.string.ۦۖۧ;
    
    public static final int tt_ad_data_error = com.bytedance.R.string.ۦۖۤ;
    
    public static final int tt_ad_logo_txt = com.bytedance.R.string.ۦۖۥ;
    
    public static final int tt_ad_showed_text = com.bytedance.R.string.ۦۖۚ;
    
    public static final int tt_adslot_empty = com.bytedance.R.string.ۦۖۛ;
    
    public static final int tt_adslot_id_error = com.bytedance.R.string.ۦۖۘ;
    
    public static final int tt_adslot_size_empty = com.bytedance.R.string.ۦۖۙ;
    
    public static final int tt_adtype_not_match_rit = com.bytedance.R.string.ۦۖ۟;
    
    public static final int tt_app_empty = com.bytedance.R.string.ۦۖۜ;
    
    public static final int tt_app_name = com.bytedance.R.string.ۥۡ۬ۗ;
    
    public static final int tt_auto_play_cancel_text = com.bytedance.R.string.ۦۖۖ;
    
    public static final int tt_banner_ad_load_image_error = com.bytedance.R.string.ۦۖۗ;
    
    public static final int tt_cancel = com.bytedance.R.string.ۦۗ۫;
    
    public static final int tt_click_to_replay = com.bytedance.R.string.ۦۗ۬;
    
    public static final int tt_comment_num = com.bytedance.R.string.ۦۗۤ;
    
    public static final int tt_comment_num_backup = com.bytedance.R.string.ۦۗۡ;
    
    public static final int tt_comment_score = com.bytedance.R.string.ۦۗۢ;
    
    public static final int tt_confirm_download = com.bytedance.R.string.ۦۗۧ;
    
    public static final int tt_confirm_download_have_app_name = com.bytedance.R.string.ۦۗۨ;
    
    public static final int tt_content_type = com.bytedance.R.string.ۦۗۥ;
    
    public static final int tt_count_down_view = com.bytedance.R.string.O;
    
    public static final int tt_dislike_header_tv_back = com.bytedance.R.string.ۦۗۦ;
    
    public static final int tt_dislike_header_tv_title = com.bytedance.R.string.ۦۗۛ;
    
    public static final int tt_error_access_method_pass = com.bytedance.R.string.ۦۗۜ;
    
    public static final int tt_error_ad_able_false_msg = com.bytedance.R.string.ۦۗۙ;
    
    public static final int tt_error_ad_sec_false_msg = com.bytedance.R.string.ۦۗۚ;
    
    public static final int tt_error_ad_type = com.bytedance.R.string.ۦۗ۟;
    
    public static final int tt_error_adtype_differ = com.bytedance.R.string.ۦۗ۠;
    
    public static final int tt_error_apk_sign_check_error = com.bytedance.R.string.ۦۗۗ;
    
    public static final int tt_error_code_adcount_error = com.bytedance.R.string.ۦۗۘ;
    
    public static final int tt_error_code_click_event_error = com.bytedance.R.string.ۦۗۖ;
    
    public static final int tt_error_image_size = com.bytedance.R.string.ۦۘ۬;
    
    public static final int tt_error_media_id = com.bytedance.R.string.ۦۘ۫;
    
    public static final int tt_error_media_type = com.bytedance.R.string.ۦۘۤ;
    
    public static final int tt_error_new_register_limit = com.bytedance.R.string.ۦۘۥ;
    
    public static final int tt_error_origin_ad_error = com.bytedance.R.string.ۦۘۢ;
    
    public static final int tt_error_package_name = com.bytedance.R.string.ۦۘۨ;
    
    public static final int tt_error_redirect = com.bytedance.R.string.ۦۘۦ;
    
    public static final int tt_error_request_invalid = com.bytedance.R.string.ۦۘۧ;
    
    public static final int tt_error_slot_id_app_id_differ = com.bytedance.R.string.ۦۘۜ;
    
    public static final int tt_error_splash_ad_type = com.bytedance.R.string.ۦۘۚ;
    
    public static final int tt_error_union_os_error = com.bytedance.R.string.ۦۘۛ;
    
    public static final int tt_error_union_sdk_too_old = com.bytedance.R.string.ۦۘ۠;
    
    public static final int tt_error_unknow = com.bytedance.R.string.ۦۘۡ;
    
    public static final int tt_error_verify_reward = com.bytedance.R.string.ۦۘ۟;
    
    public static final int tt_feedback_experience_text = com.bytedance.R.string.ۦۘۘ;
    
    public static final int tt_feedback_submit_text = com.bytedance.R.string.ۦۘۙ;
    
    public static final int tt_feedback_thank_text = com.bytedance.R.string.ۦۘۖ;
    
    public static final int tt_frequent_call_erroe = com.bytedance.R.string.ۦۘۗ;
    
    public static final int tt_full_screen_skip_tx = com.bytedance.R.string.ۦۙ۫;
    
    public static final int tt_get_reward = com.bytedance.R.string.ۦۙ۬;
    
    public static final int tt_init_setting_config_not_complete = com.bytedance.R.string.ۦۙۥ;
    
    public static final int tt_insert_ad_load_image_error = com.bytedance.R.string.ۦۙۦ;
    
    public static final int tt_label_cancel = com.bytedance.R.string.ۦۙۤ;
    
    public static final int tt_label_ok = com.bytedance.R.string.ۦۙۧ;
    
    public static final int tt_lack_android_manifest_configuration = com.bytedance.R.string.ۦۙۨ;
    
    public static final int tt_load_creative_icon_error = com.bytedance.R.string.ۦۙۛ;
    
    public static final int tt_load_creative_icon_response_error = com.bytedance.R.string.ۦۙۜ;
    
    public static final int tt_load_failed_text = com.bytedance.R.string.ۦۙۡ;
    
    public static final int tt_load_success_text = com.bytedance.R.string.ۦۙۢ;
    
    public static final int tt_msgPlayable = com.bytedance.R.string.ۦۙ۟;
    
    public static final int tt_negtiveBtnBtnText = com.bytedance.R.string.ۦۙ۠;
    
    public static final int tt_negtive_txt = com.bytedance.R.string.ۦۙۖ;
    
    public static final int tt_net_error = com.bytedance.R.string.ۦۙۙ;
    
    public static final int tt_no_ad = com.bytedance.R.string.ۦۙۚ;
    
    public static final int tt_no_ad_parse = com.bytedance.R.string.ۦۙۗ;
    
    public static final int tt_no_network = com.bytedance.R.string.ۦۙۘ;
    
    public static final int tt_parse_fail = com.bytedance.R.string.ۦۚ۬;
    
    public static final int tt_permission_denied = com.bytedance.R.string.ۦۚۦ;
    
    public static final int tt_playable_btn_play = com.bytedance.R.string.ۦۚۧ;
    
    public static final int tt_postiveBtnText = com.bytedance.R.string.ۦۚۤ;
    
    public static final int tt_postiveBtnTextPlayable = com.bytedance.R.string.ۦۚۥ;
    
    public static final int tt_postive_txt = com.bytedance.R.string.ۦۚ۫;
    
    public static final int tt_reder_ad_load_timeout = com.bytedance.R.string.ۦۚۨ;
    
    public static final int tt_render_diff_template_invalid = com.bytedance.R.string.ۦۚ۟;
    
    public static final int tt_render_fail_meta_invalid = com.bytedance.R.string.ۦۚۜ;
    
    public static final int tt_render_fail_template_parse_error = com.bytedance.R.string.ۦۚۢ;
    
    public static final int tt_render_fail_timeout = com.bytedance.R.string.ۦۚ۠;
    
    public static final int tt_render_fail_unknown = com.bytedance.R.string.ۦۚۡ;
    
    public static final int tt_render_main_template_invalid = com.bytedance.R.string.ۦۚۖ;
    
    public static final int tt_render_render_parse_error = com.bytedance.R.string.ۦۚۗ;
    
    public static final int tt_request_body_error = com.bytedance.R.string.ۦۚۚ;
    
    public static final int tt_request_pb_error = com.bytedance.R.string.ۦۚۛ;
    
    public static final int tt_reward_feedback = com.bytedance.R.string.ۦۚۘ;
    
    public static final int tt_reward_msg = com.bytedance.R.string.ۦۚۙ;
    
    public static final int tt_reward_screen_skip_tx = com.bytedance.R.string.ۦۛۧ;
    
    public static final int tt_reward_video_show_error = com.bytedance.R.string.ۦۛۨ;
    
    public static final int tt_ror_code_show_event_error = com.bytedance.R.string.ۦۛۥ;
    
    public static final int tt_skip_ad_time_text = com.bytedance.R.string.ۦۛۦ;
    
    public static final int tt_splash_ad_load_image_error = com.bytedance.R.string.ۦۛ۫;
    
    public static final int tt_splash_cache_expired_error = com.bytedance.R.string.ۦۛ۬;
    
    public static final int tt_splash_cache_parse_error = com.bytedance.R.string.ۦۛ۟;
    
    public static final int tt_splash_not_have_cache_error = com.bytedance.R.string.ۦۛ۠;
    
    public static final int tt_splash_skip_tv = com.bytedance.R.string.ۦۛۤ;
    
    public static final int tt_sys_error = com.bytedance.R.string.ۦۛۡ;
    
    public static final int tt_template_load_fail = com.bytedance.R.string.ۦۛۢ;
    
    public static final int tt_tip = com.bytedance.R.string.ۦۛۗ;
    
    public static final int tt_toast_ad_on_rewarded = com.bytedance.R.string.ۦۛۘ;
    
    public static final int tt_toast_later_download = com.bytedance.R.string.ۦۛۖ;
    
    public static final int tt_toast_no_ad = com.bytedance.R.string.ۦۛۛ;
    
    public static final int tt_toast_start_loading = com.bytedance.R.string.ۦۛۜ;
    
    public static final int tt_toast_tiktok_ad_failed = com.bytedance.R.string.ۦۛۙ;
    
    public static final int tt_txt_skip = com.bytedance.R.string.ۦۛۚ;
    
    public static final int tt_unlike = com.bytedance.R.string.ۦۥۗۗ;
    
    public static final int tt_video_bytesize = com.bytedance.R.string.ۦۜۨ;
    
    public static final int tt_video_bytesize_M = com.bytedance.R.string.ۦۜۦ;
    
    public static final int tt_video_bytesize_MB = com.bytedance.R.string.ۦۜۧ;
    
    public static final int tt_video_continue_play = com.bytedance.R.string.ۦۜ۬;
    
    public static final int tt_video_dial_phone = com.bytedance.R.string.ۦۜ۫;
    
    public static final int tt_video_download_apk = com.bytedance.R.string.ۦۜ۠;
    
    public static final int tt_video_mobile_go_detail = com.bytedance.R.string.ۦۜۡ;
    
    public static final int tt_video_retry_des = com.bytedance.R.string.ۦۜ۟;
    
    public static final int tt_video_retry_des_txt = com.bytedance.R.string.ۦۜۤ;
    
    public static final int tt_video_without_wifi_tips = com.bytedance.R.string.ۦۜۥ;
    
    public static final int tt_wap_empty = com.bytedance.R.string.ۦۜۢ;
    
    public static final int tt_web_title_default = com.bytedance.R.string.ۦۜۘ;
    
    public static final int tt_will_play = com.bytedance.R.string.ۦۜۙ;
    
    public static final int yes_i_agree = com.bytedance.R.string.ۦۜۖ;
  }
  
  public static final class style {
    public static final int EditTextStyle = com.bytedance.R.style.ۦۖ۫;
    
    public static final int Theme_Dialog_TTDownload = com.bytedance.R.style.ۦۖۨ;
    
    public static final int Theme_Dialog_TTDownloadOld = com.bytedance.R.style.ۦۖ۬;
    
    public static final int quick_option_dialog = com.bytedance.R.style.ۦۖۢ;
    
    public static final int tt_Widget_ProgressBar_Horizontal = com.bytedance.R.style.ۦۖ۠;
    
    public static final int tt_back_view = com.bytedance.R.style.ۦۖۡ;
    
    public static final int tt_custom_dialog = com.bytedance.R.style.ۦۖۦ;
    
    public static final int tt_dislikeDialog = com.bytedance.R.style.ۦۖۧ;
    
    public static final int tt_dislikeDialogAnimation = com.bytedance.R.style.ۦۖۤ;
    
    public static final int tt_dislikeDialog_new = com.bytedance.R.style.ۦۖۥ;
    
    public static final int tt_full_screen = com.bytedance.R.style.ۦۖۚ;
    
    public static final int tt_full_screen_interaction = com.bytedance.R.style.ۦۖۛ;
    
    public static final int tt_landing_page = com.bytedance.R.style.ۦۖۘ;
    
    public static final int tt_privacy_dialogTheme = com.bytedance.R.style.ۦۖۙ;
    
    public static final int tt_ss_popup_toast_anim = com.bytedance.R.style.ۦۖ۟;
    
    public static final int tt_wg_insert_dialog = com.bytedance.R.style.ۦۖۜ;
    
    public static final int tt_widget_gifView = com.bytedance.R.style.ۥۡ۬ۗ;
  }
}
