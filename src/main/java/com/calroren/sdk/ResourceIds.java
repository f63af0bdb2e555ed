/*
 * Groups integer resource id constants under a nested StringIds class, to be referenced by name.
 * Every value is a compile-time constant except loggly_id, which is assigned in a static
 * initializer.
 */
package com.calroren.sdk;

public final class ResourceIds {

  /**
   * Fields initialised in their declarations are constant expressions. Java inlines them into the
   * classes that read them, so changing one here needs those classes recompiled.
   */
  public static final class StringIds {
    public static final int abc_action_bar_home_description = 2131689529;
    public static final int abc_action_bar_home_description_format = 2131689530;
    public static final int abc_action_bar_home_subtitle_description_format = 2131689531;
    public static final int abc_action_bar_up_description = 2131689532;
    public static final int abc_action_menu_overflow_description = 2131689533;
    public static final int abc_action_mode_done = 2131689534;
    public static final int abc_activity_chooser_view_see_all = 2131689535;
    public static final int abc_activitychooserview_choose_application = 2131689536;
    public static final int abc_capital_off = 2131689537;
    public static final int abc_capital_on = 2131689538;
    public static final int abc_font_family_body_1_material = 2131689539;
    public static final int abc_font_family_body_2_material = 2131689540;
    public static final int abc_font_family_button_material = 2131689541;
    public static final int abc_font_family_caption_material = 2131689542;
    public static final int abc_font_family_display_1_material = 2131689543;
    public static final int abc_font_family_display_2_material = 2131689544;
    public static final int abc_font_family_display_3_material = 2131689545;
    public static final int abc_font_family_display_4_material = 2131689546;
    public static final int abc_font_family_headline_material = 2131689547;
    public static final int abc_font_family_menu_material = 2131689548;
    public static final int abc_font_family_subhead_material = 2131689549;
    public static final int abc_font_family_title_material = 2131689550;
    public static final int abc_search_hint = 2131689551;
    public static final int abc_searchview_description_clear = 2131689552;
    public static final int abc_searchview_description_query = 2131689553;
    public static final int abc_searchview_description_search = 2131689554;
    public static final int abc_searchview_description_submit = 2131689555;
    public static final int abc_searchview_description_voice = 2131689556;
    public static final int abc_shareactionprovider_share_with = 2131689557;
    public static final int abc_shareactionprovider_share_with_application = 2131689558;
    public static final int abc_toolbar_collapse_description = 2131689559;
    public static final int app_name = 2131689568;
    /**
     * This is a blank final with no initializer, so it is not a constant expression. It cannot
     * serve as a switch case label, and reading it causes StringIds to be initialised.
     */
    public static final int loggly_id;
    public static final int search_menu_title = 2131689710;
    public static final int status_bar_notification_info_overflow = 2131689745;

    static {
      // Runs once when StringIds is first initialised, before any code can read loggly_id.
      loggly_id = 2131689663;
    }
  }
}
