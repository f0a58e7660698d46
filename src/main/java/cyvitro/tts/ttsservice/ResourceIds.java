/*
 * Fixed integer IDs for string resources, grouped under StringIds, so code can call getString
 * without a name lookup. TtsService reads voice_name this way. TtsHelper looks strings up by name
 * at run time with getIdentifier instead, so it does not depend on these constants.
 */
package cyvitro.tts.ttsservice;

public final class ResourceIds {
    /**
     * Each constant is passed directly to Context.getString. If a value no longer matches the
     * built resource table, the call returns another string or throws Resources.NotFoundException.
     */
    public static final class StringIds {
        public static final int ExpansionFileSize = 0x7f0a0000;
        public static final int app_name = 0x7f0a002a;
        public static final int engine = 0x7f0a003f;
        public static final int kilobytes_per_second = 0x7f0a0046;
        public static final int label = 0x7f0a0047;
        public static final int language_code = 0x7f0a0048;
        public static final int notification_download_complete = 0x7f0a004f;
        public static final int notification_download_failed = 0x7f0a0050;
        public static final int obb_md5 = 0x7f0a0052;
        public static final int product = 0x7f0a0056;
        public static final int protocol = 0x7f0a0057;
        public static final int sampletext = 0x7f0a005d;
        public static final int server = 0x7f0a0062;
        public static final int state_completed = 0x7f0a0065;
        public static final int state_connecting = 0x7f0a0066;
        public static final int state_downloading = 0x7f0a0067;
        public static final int state_failed = 0x7f0a0068;
        public static final int state_failed_cancelled = 0x7f0a0069;
        public static final int state_failed_fetching_url = 0x7f0a006a;
        public static final int state_failed_sdcard_full = 0x7f0a006b;
        public static final int state_failed_unlicensed = 0x7f0a006c;
        public static final int state_fetching_url = 0x7f0a006d;
        public static final int state_idle = 0x7f0a006e;
        public static final int state_paused_by_request = 0x7f0a006f;
        public static final int state_paused_network_setup_failure = 0x7f0a0070;
        public static final int state_paused_network_unavailable = 0x7f0a0071;
        public static final int state_paused_roaming = 0x7f0a0072;
        public static final int state_paused_sdcard_unavailable = 0x7f0a0073;
        public static final int state_paused_wifi_disabled = 0x7f0a0074;
        public static final int state_paused_wifi_unavailable = 0x7f0a0075;
        public static final int state_unknown = 0x7f0a0076;
        public static final int status_bar_notification_info_overflow = 0x7f0a0077;
        public static final int time_remaining = 0x7f0a0085;
        public static final int time_remaining_notification = 0x7f0a0086;
        public static final int voice = 0x7f0a0089;
        /**
         * Read in TtsService.onCreate to build its serviceTag.
         */
        public static final int voice_name = 0x7f0a008a;
    }
    
    
}
