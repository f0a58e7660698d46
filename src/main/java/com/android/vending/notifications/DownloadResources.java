/*
 * Holds integer resource ids for notification layouts, strings and views, grouped into three
 * nested holder classes that have no methods. Most fields are given their value inline. A few are
 * blank finals that each class's static block assigns. Both kinds read the same value at run time.
 * Only the inline ones are constant expressions, which javac copies into the bytecode of every
 * class that reads them.
 */
package com.android.vending.notifications;

/**
 * The outer class has no members of its own besides the three nested holders, so it only serves as
 * a namespace for them.
 */
public final class DownloadResources {

/**
 * Layout resource ids.
 */
public static final class NotificationResources {
/**
 * Inline initialisers make these constant variables. A class compiled against them keeps the
 * literal value, so after changing one, recompile every class that reads it.
 */
public static final int notification_action = 0x7f090025;
public static final int notification_action_tombstone = 0x7f090026;
public static final int notification_media_action = 0x7f090028;
public static final int notification_media_cancel_action = 0x7f090029;
public static final int notification_template_custom_big = 0x7f09002e;

public static final int notification_template_icon_group = 0x7f09002f;
public static final int notification_template_big_media = 0x7f09002a;

public static final int notification_template_big_media_custom = 0x7f09002b;
public static final int notification_template_big_media_narrow = 0x7f09002c;
public static final int notification_template_big_media_narrow_custom = 0x7f09002d;
public static final int notification_template_lines_media = 0x7f090030;
public static final int notification_template_media = 0x7f090031;
public static final int notification_template_media_custom = 0x7f090032;
public static final int notification_template_part_chronometer = 0x7f090033;
public static final int notification_template_part_time = 0x7f090034;

/**
 * This is a blank final, so it is not a constant expression. Readers load it from this class at
 * run time, and it cannot be used as a case label in a switch statement.
 */
public static final int status_bar_ongoing_event_progress_bar;

static {
// This block runs once, when NotificationResources is initialised, which happens on first access
// to a field that is not a constant variable. The compiler requires each blank final to be
// assigned exactly once here.
status_bar_ongoing_event_progress_bar = 0x7f09003a;
}
}

/**
 * String resource ids.
 */
public static final class StateResources {
public static final int notification_download_complete = 0x7f0c004f;
public static final int notification_download_failed = 0x7f0c0050;
public static final int kilobytes_per_second = 0x7f0c0046;

/**
 * These are declared without a value and filled in by the static block below. Each must keep
 * exactly one assignment there, or the class will not compile.
 */
public static final int state_connecting;
public static final int state_failed_cancelled;
public static final int state_paused_network_setup_failure;

public static final int state_completed;
/**
 * Unlike every other state_ field, state_failed is inline. It alone among them is a compile-time
 * constant that a switch can use as a case label.
 */
public static final int state_failed = 0x7f0c0068;
public static final int state_paused_wifi_unavailable;
public static final int status_bar_notification_info_overflow = 0x7f0c0077;
public static final int time_remaining_notification;
public static final int state_paused_sdcard_unavailable;
public static final int state_failed_sdcard_full;

public static final int state_failed_fetching_url;
public static final int state_paused_wifi_disabled;
public static final int state_fetching_url;
public static final int state_failed_unlicensed;
public static final int state_paused_network_unavailable;
public static final int state_paused_by_request;
public static final int state_paused_roaming;
public static final int time_remaining = 0x7f0c0085;
public static final int state_unknown;
public static final int state_idle;
public static final int state_downloading;

static {
// This block assigns all seventeen state_ blank finals plus time_remaining_notification. The
// inline time_remaining field above is not set here.
state_completed = 0x7f0c0065;
state_connecting = 0x7f0c0066;
state_downloading = 0x7f0c0067;
state_failed_cancelled = 0x7f0c0069;
state_failed_fetching_url = 0x7f0c006a;
state_failed_sdcard_full = 0x7f0c006b;
state_failed_unlicensed = 0x7f0c006c;
state_fetching_url = 0x7f0c006d;
state_idle = 0x7f0c006e;
state_paused_by_request = 0x7f0c006f;
state_paused_network_setup_failure = 0x7f0c0070;
state_paused_network_unavailable = 0x7f0c0071;
state_paused_roaming = 0x7f0c0072;
state_paused_sdcard_unavailable = 0x7f0c0073;
state_paused_wifi_disabled = 0x7f0c0074;
state_paused_wifi_unavailable = 0x7f0c0075;
state_unknown = 0x7f0c0076;
time_remaining_notification = 0x7f0c0086;
}
}

/**
 * View resource ids.
 */
public static final class ViewResources {
/**
 * Only appIcon, description, progress_bar, progress_bar_frame, progress_text, time_remaining and
 * title are blank finals; the rest are inline constants.
 */
public static final int action0 = 0x7f070006;
public static final int action_container = 0x7f07000e;
public static final int action_divider = 0x7f070010;
public static final int action_image = 0x7f070011;
public static final int action_text = 0x7f070017;
public static final int actions = 0x7f070018;
public static final int appIcon;
public static final int async = 0x7f070021;
public static final int blocking = 0x7f070023;
public static final int bottom = 0x7f070024;
public static final int cancel_action = 0x7f070029;
public static final int chronometer = 0x7f070031;
public static final int description;

public static final int end = 0x7f070043;
public static final int forever = 0x7f07004d;
public static final int icon = 0x7f070051;
public static final int icon_group = 0x7f070052;
public static final int info = 0x7f070059;
public static final int italic = 0x7f07005a;
public static final int left = 0x7f07005b;
public static final int line1 = 0x7f07005c;
public static final int line3 = 0x7f07005d;
public static final int media_actions = 0x7f070060;
public static final int none = 0x7f070069;
public static final int normal = 0x7f07006a;
public static final int notificationLayout = 0x7f07006b;
public static final int notification_background = 0x7f07006d;
public static final int notification_main_column = 0x7f07006e;
public static final int notification_main_column_container = 0x7f07006f;
public static final int progress_bar;
public static final int progress_bar_frame;
public static final int progress_text;
public static final int right = 0x7f070080;
public static final int right_icon = 0x7f070081;
public static final int right_side = 0x7f070082;
public static final int start = 0x7f07009f;
public static final int status_bar_latest_event_content = 0x7f0700a0;
public static final int tag_transition_group = 0x7f0700a4;
public static final int tag_unhandled_key_event_manager = 0x7f0700a5;
public static final int tag_unhandled_key_listeners = 0x7f0700a6;
public static final int text = 0x7f0700a7;
public static final int text2 = 0x7f0700a8;
public static final int end_padder = 0x7f070044;

public static final int time = 0x7f0700ad;
/**
 * This field is separate from StateResources.time_remaining and holds a different value, so
 * qualify it with its nested class name wherever both are in scope.
 */
public static final int time_remaining;
public static final int title;
public static final int top = 0x7f0700b3;

static {
// These seven are read from the class at run time. Changing a value here therefore reaches callers
// without recompiling them, unlike the inline fields.
appIcon = 0x7f07001e;
description = 0x7f07003e;
progress_bar = 0x7f070078;
progress_bar_frame = 0x7f070079;
progress_text = 0x7f07007c;
time_remaining = 0x7f0700ae;
title = 0x7f0700af;
}
}
}
