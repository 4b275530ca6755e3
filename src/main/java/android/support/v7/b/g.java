/*
 * Holds only public static final int fields with literal values, and no methods or instance state,
 * so it acts as a table of named integer constants. Each field is a compile-time constant, so
 * javac copies its value into every class that reads it, and a changed value reaches those classes
 * only when they are recompiled. Related names sit in blocks whose values form unbroken runs, even
 * where declaration order differs from value order. Every value lies between 2131492864 and
 * 2131493017.
 */
package android.support.v7.b;

/**
 * It is final and declares no constructor, so it gets the implicit no-argument constructor, though
 * no instance is ever needed because every member is static.
 */
public final class g {

    public static final int action0 = 2131493005;
    public static final int action_bar = 2131492954;
    public static final int action_divider = 2131493009;
    public static final int always = 2131492914;
    /**
     * beginning, middle, always, collapseActionView, ifRoom, never and withText fill 2131492912
     * through 2131492918 with one value each, though they are declared apart.
     */
    public static final int beginning = 2131492912;
    public static final int checkbox = 2131492946;
    public static final int end = 2131492896;
    public static final int home = 2131492868;
    public static final int middle = 2131492913;
    /**
     * multiply, screen, src_atop, src_in and src_over take 2131492902 to 2131492906 in declaration
     * order.
     */
    public static final int multiply = 2131492902;
    public static final int never = 2131492917;
    public static final int none = 2131492880;
    public static final int progress_circular = 2131492870;
    public static final int progress_horizontal = 2131492871;
    public static final int radio = 2131492948;
    public static final int screen = 2131492903;
    public static final int src_atop = 2131492904;
    public static final int src_in = 2131492905;
    public static final int src_over = 2131492906;
    public static final int up = 2131492873;
    public static final int withText = 2131492918;
    public static final int wrap_content = 2131492921;
    public static final int action_bar_root = 2131492949;
    public static final int action_mode_bar = 2131492951;
    /**
     * The twelve search_ and related fields fill 2131492956 through 2131492967 exactly, in
     * shuffled order, so no code should assume that declaration order matches value order.
     */
    public static final int search_bar = 2131492957;
    public static final int search_badge = 2131492958;
    public static final int edit_query = 2131492956;
    public static final int search_plate = 2131492962;
    public static final int submit_area = 2131492965;
    public static final int search_mag_icon = 2131492961;
    public static final int search_button = 2131492959;
    public static final int search_go_btn = 2131492966;
    public static final int search_close_btn = 2131492964;
    public static final int search_edit_frame = 2131492960;
    public static final int search_voice_btn = 2131492967;
    public static final int search_src_text = 2131492963;
    public static final int media_actions = 2131493008;
    public static final int cancel_action = 2131493006;
    public static final int action_bar_activity_content = 2131492864;
    public static final int action_menu_divider = 2131492866;
    public static final int action_bar_spinner = 2131492865;
    public static final int list_item = 2131492929;
    public static final int split_action_bar = 2131492872;
    public static final int action_bar_title = 2131492922;
    public static final int action_bar_subtitle = 2131492923;
    public static final int action_bar_container = 2131492953;
    public static final int decor_content_parent = 2131492952;
    public static final int action_menu_presenter = 2131492867;
    public static final int action_mode_bar_stub = 2131492950;
    public static final int action_mode_close_button = 2131492924;
    public static final int activity_chooser_view_content = 2131492925;
    public static final int expanded_menu = 2131492945;
    /**
     * These six fields and none share the run 2131492878 to 2131492884, with none holding
     * 2131492880.
     */
    public static final int homeAsUp = 2131492879;
    public static final int useLogo = 2131492884;
    public static final int showHome = 2131492882;
    public static final int disableHome = 2131492878;
    public static final int showTitle = 2131492883;
    public static final int showCustom = 2131492881;
    public static final int action_context_bar = 2131492955;
    public static final int shortcut = 2131492947;
    /**
     * tabMode, listMode and normal fill 2131492875 to 2131492877.
     */
    public static final int tabMode = 2131492877;
    public static final int listMode = 2131492875;
    public static final int normal = 2131492876;
    /**
     * These fifteen fields, through title_template, fill 2131492930 to 2131492944 with no gaps or
     * repeats.
     */
    public static final int topPanel = 2131492935;
    public static final int parentPanel = 2131492934;
    public static final int icon = 2131492930;
    public static final int textSpacerNoButtons = 2131492941;
    public static final int customPanel = 2131492943;
    public static final int custom = 2131492944;
    public static final int buttonPanel = 2131492932;
    public static final int spacer = 2131492933;
    public static final int scrollIndicatorUp = 2131492939;
    public static final int scrollView = 2131492940;
    public static final int scrollIndicatorDown = 2131492942;
    public static final int contentPanel = 2131492938;
    public static final int alertTitle = 2131492937;
    public static final int title = 2131492931;
    public static final int title_template = 2131492936;
    /**
     * These eight fields fill 2131493010 to 2131493017, falling from end_padder to text2 and then
     * rising from line1 to chronometer.
     */
    public static final int end_padder = 2131493017;
    public static final int info = 2131493016;
    public static final int text = 2131493015;
    public static final int line3 = 2131493014;
    public static final int text2 = 2131493013;
    public static final int line1 = 2131493010;
    public static final int time = 2131493011;
    public static final int chronometer = 2131493012;
    public static final int default_activity_button = 2131492928;
    public static final int expand_activities_button = 2131492926;
    public static final int image = 2131492927;
    public static final int collapseActionView = 2131492915;
    public static final int ifRoom = 2131492916;
    public static final int select_dialog_listview = 2131492968;
    public static final int status_bar_latest_event_content = 2131493007;
}
