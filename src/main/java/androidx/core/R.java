package androidx.core;

public final class R 
{ 
	private R() {}
	public static final class attr
    {
    	private attr() {}

    	public static final int alpha = 0x7f020027;
        public static final int font = 0x7f020077;
        public static final int fontProviderAuthority = 0x7f020079;
        public static final int fontProviderCerts = 0x7f02007a;
        public static final int fontProviderFetchStrategy = 0x7f02007b;
        public static final int fontProviderFetchTimeout = 0x7f02007c;
        public static final int fontProviderPackage = 0x7f02007d;
        public static final int fontProviderQuery = 0x7f02007e;
        public static final int fontStyle = 0x7f02007f;
        public static final int fontVariationSettings = 0x7f020080;
        public static final int fontWeight = 0x7f020081;
        public static final int ttcIndex = 0x7f02010a;
    }
	public static final class id
    {
    	private id() {};

    	public final static int text = 0x7f0700ec;
    	public final static int text2 = 0x7f0700ee;
    	public static final int action_container = 0x7f070015;
        public static final int action_divider = 0x7f070019;
        public static final int action_image = 0x7f07001b;
        public static final int action_text = 0x7f070029;
        public static final int actions = 0x7f07002b;
        public static final int async = 0x7f070036;
        public static final int blocking = 0x7f07003a;
        public static final int chronometer = 0x7f07004d;
        public static final int forever = 0x7f070077;
        public static final int icon = 0x7f070084;
        public static final int icon_group = 0x7f070085;
        public static final int info = 0x7f07008d;
        public static final int italic = 0x7f07008e;
        public static final int line1 = 0x7f070092;
        public static final int line3 = 0x7f070093;
        public static final int normal = 0x7f0700a5;
        public static final int notification_background = 0x7f0700a6;
        public static final int notification_main_column = 0x7f0700a7;
        public static final int notification_main_column_container = 0x7f0700a8;
        public static final int right_icon = 0x7f0700bf;
        public static final int right_side = 0x7f0700c0;
        public static final int tag_transition_group = 0x7f0700e9;
        public static final int tag_unhandled_key_event_manager = 0x7f0700ea;
        public static final int tag_unhandled_key_listeners = 0x7f0700eb;
        public static final int time = 0x7f0700f6;
        public static final int title = 0x7f0700f8;
    }
	public static final class integer {

        public static final int status_bar_notification_info_maxnum 	= 0x7f080005;
        private integer() {}
    }
	public static final class drawable
    {
    	private drawable() {}

    	public static final int notification_action_background = 0x7f0600ae;
        public static final int notification_bg = 0x7f0600af;
        public static final int notification_bg_low = 0x7f0600b0;
        public static final int notification_bg_low_normal = 0x7f0600b1;
        public static final int notification_bg_low_pressed = 0x7f0600b2;
        public static final int notification_bg_normal = 0x7f0600b3;
        public static final int notification_bg_normal_pressed = 0x7f0600b4;
        public static final int notification_icon_background = 0x7f0600b5;
        public static final int notification_template_icon_bg = 0x7f0600b6;
        public static final int notification_template_icon_low_bg = 0x7f0600b7;
        public static final int notification_tile_bg = 0x7f0600b8;
        public static final int notify_panel_notification_icon_bg = 0x7f0600b9;
    }

	public static final class dimen
    {
    	private dimen() {}

    	public static final int compat_button_inset_horizontal_material = 0x7f05004d;
        public static final int compat_button_inset_vertical_material = 0x7f05004e;
        public static final int compat_button_padding_horizontal_material = 0x7f05004f;
        public static final int compat_button_padding_vertical_material = 0x7f050050;
        public static final int compat_control_corner_material = 0x7f050051;
        public static final int compat_notification_large_icon_max_height = 0x7f050052;
        public static final int compat_notification_large_icon_max_width = 0x7f050053;
        public static final int notification_action_icon_size = 0x7f05005f;
        public static final int notification_action_text_size = 0x7f050060;
        public static final int notification_big_circle_margin = 0x7f050061;
        public static final int notification_content_margin_start = 0x7f050062;
        public static final int notification_large_icon_height = 0x7f050063;
        public static final int notification_large_icon_width = 0x7f050064;
        public static final int notification_main_column_padding_top = 0x7f050065;
        public static final int notification_media_narrow_margin = 0x7f050066;
        public static final int notification_right_icon_size = 0x7f050067;
        public static final int notification_right_side_padding_top = 0x7f050068;
        public static final int notification_small_icon_background_padding = 0x7f050069;
        public static final int notification_small_icon_size_as_large = 0x7f05006a;
        public static final int notification_subtext_size = 0x7f05006b;
        public static final int notification_top_pad = 0x7f05006c;
        public static final int notification_top_pad_large_text = 0x7f05006d;
    }

	public static final class color
    {
    	private color() {}
    	public static final int notification_action_color_filter = 0x7f04004d;
    	public static final int notification_icon_bg_color = 0x7f04004e;
        public static final int ripple_material_light = 0x7f04005b;
        public static final int secondary_text_default_material_light = 0x7f04005d;
    }

	public static final class layout
    {
    	private layout() {}

    	public static final int notification_action = 0x7f09002f;
        public static final int notification_action_tombstone = 0x7f090030;
        public static final int notification_template_custom_big = 0x7f090037;
        public static final int notification_template_icon_group = 0x7f090038;
        public static final int notification_template_part_chronometer = 0x7f09003c;
        public static final int notification_template_part_time = 0x7f09003d;
    }

	public static final class string
    {
    	private string() {}

    	public static final int status_bar_notification_info_overflow = 0x7f0c0145;
    }

	public static final class style
    {
    	private style() {}

    	public static final int TextAppearance_Compat_Notification = 0x7f0d00ec;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0d00ed;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0d00ef;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0d00f2;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0d00f4;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0d015e;
        public static final int Widget_Compat_NotificationActionText = 0x7f0d015f;
    }
	
    public static final class styleable {

    	private styleable() {}

    	/**
         * Attributes that can be used with a ColorStateListItem.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #ColorStateListItem_android_color android:color}</code></td><td></td></tr>
         * <tr><td><code>{@link #ColorStateListItem_android_alpha android:alpha}</code></td><td></td></tr>
         * <tr><td><code>{@link #ColorStateListItem_alpha com.velraria.dictomate:alpha}</code></td><td></td></tr>
         * </table>
         * @see #ColorStateListItem_android_color
         * @see #ColorStateListItem_android_alpha
         * @see #ColorStateListItem_alpha
         */
        public static final int[] ColorStateListItem = {
            0x010101a5, 0x0101031f,
            0x7f020027
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#color}
         * attribute's value can be found in the {@link #ColorStateListItem} array.
         *
         * @attr name android:color
         */
        public static final int ColorStateListItem_android_color = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#alpha}
         * attribute's value can be found in the {@link #ColorStateListItem} array.
         *
         * @attr name android:alpha
         */
        public static final int ColorStateListItem_android_alpha = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#alpha}
         * attribute's value can be found in the {@link #ColorStateListItem} array.
         *
         * @attr name com.velraria.dictomate:alpha
         */
        public static final int ColorStateListItem_alpha = 2;
        /**
         * Attributes that can be used with a FontFamily.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderAuthority com.velraria.dictomate:fontProviderAuthority}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderCerts com.velraria.dictomate:fontProviderCerts}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchStrategy com.velraria.dictomate:fontProviderFetchStrategy}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderFetchTimeout com.velraria.dictomate:fontProviderFetchTimeout}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderPackage com.velraria.dictomate:fontProviderPackage}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamily_fontProviderQuery com.velraria.dictomate:fontProviderQuery}</code></td><td></td></tr>
         * </table>
         * @see #FontFamily_fontProviderAuthority
         * @see #FontFamily_fontProviderCerts
         * @see #FontFamily_fontProviderFetchStrategy
         * @see #FontFamily_fontProviderFetchTimeout
         * @see #FontFamily_fontProviderPackage
         * @see #FontFamily_fontProviderQuery
         */
        public static final int[] FontFamily = {
            0x7f020079,
            0x7f02007a,
            0x7f02007b,
            0x7f02007c,
            0x7f02007d,
            0x7f02007e
        };
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontProviderAuthority}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name com.velraria.dictomate:fontProviderAuthority
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontProviderCerts}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name com.velraria.dictomate:fontProviderCerts
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontProviderFetchStrategy}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name com.velraria.dictomate:fontProviderFetchStrategy
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontProviderFetchTimeout}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name com.velraria.dictomate:fontProviderFetchTimeout
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontProviderPackage}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name com.velraria.dictomate:fontProviderPackage
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontProviderQuery}
         * attribute's value can be found in the {@link #FontFamily} array.
         *
         * @attr name com.velraria.dictomate:fontProviderQuery
         */
        public static final int FontFamily_fontProviderQuery = 5;
        /**
         * Attributes that can be used with a FontFamilyFont.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_font android:font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontWeight android:fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontStyle android:fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_ttcIndex android:ttcIndex}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_android_fontVariationSettings android:fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_font com.velraria.dictomate:font}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontStyle com.velraria.dictomate:fontStyle}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontVariationSettings com.velraria.dictomate:fontVariationSettings}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_fontWeight com.velraria.dictomate:fontWeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #FontFamilyFont_ttcIndex com.velraria.dictomate:ttcIndex}</code></td><td></td></tr>
         * </table>
         * @see #FontFamilyFont_android_font
         * @see #FontFamilyFont_android_fontWeight
         * @see #FontFamilyFont_android_fontStyle
         * @see #FontFamilyFont_android_ttcIndex
         * @see #FontFamilyFont_android_fontVariationSettings
         * @see #FontFamilyFont_font
         * @see #FontFamilyFont_fontStyle
         * @see #FontFamilyFont_fontVariationSettings
         * @see #FontFamilyFont_fontWeight
         * @see #FontFamilyFont_ttcIndex
         */
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f020077, 0x7f02007f,
            0x7f020080, 0x7f020081, 0x7f02010a
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * <p>This symbol is the offset where the {@link R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.velraria.dictomate:font
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.velraria.dictomate:fontStyle
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.velraria.dictomate:fontVariationSettings
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * <p>This symbol is the offset where the {@link R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.velraria.dictomate:fontWeight
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * <p>This symbol is the offset where the {@link R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.velraria.dictomate:ttcIndex
         */
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * Attributes that can be used with a GradientColor.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #GradientColor_android_startColor android:startColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_endColor android:endColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_type android:type}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_centerX android:centerX}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_centerY android:centerY}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_gradientRadius android:gradientRadius}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_tileMode android:tileMode}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_centerColor android:centerColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_startX android:startX}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_startY android:startY}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_endX android:endX}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColor_android_endY android:endY}</code></td><td></td></tr>
         * </table>
         * @see #GradientColor_android_startColor
         * @see #GradientColor_android_endColor
         * @see #GradientColor_android_type
         * @see #GradientColor_android_centerX
         * @see #GradientColor_android_centerY
         * @see #GradientColor_android_gradientRadius
         * @see #GradientColor_android_tileMode
         * @see #GradientColor_android_centerColor
         * @see #GradientColor_android_startX
         * @see #GradientColor_android_startY
         * @see #GradientColor_android_endX
         * @see #GradientColor_android_endY
         */
        public static final int[] GradientColor = {
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
            0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#centerColor}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:centerColor
         */
        public static final int GradientColor_android_centerColor = 7;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#centerX}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:centerX
         */
        public static final int GradientColor_android_centerX = 3;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#centerY}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:centerY
         */
        public static final int GradientColor_android_centerY = 4;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#endColor}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:endColor
         */
        public static final int GradientColor_android_endColor = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#endX}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:endX
         */
        public static final int GradientColor_android_endX = 10;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#endY}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:endY
         */
        public static final int GradientColor_android_endY = 11;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#gradientRadius}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:gradientRadius
         */
        public static final int GradientColor_android_gradientRadius = 5;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#startColor}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:startColor
         */
        public static final int GradientColor_android_startColor = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#startX}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:startX
         */
        public static final int GradientColor_android_startX = 8;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#startY}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:startY
         */
        public static final int GradientColor_android_startY = 9;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#tileMode}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:tileMode
         */
        public static final int GradientColor_android_tileMode = 6;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#type}
         * attribute's value can be found in the {@link #GradientColor} array.
         *
         * @attr name android:type
         */
        public static final int GradientColor_android_type = 2;
        /**
         * Attributes that can be used with a GradientColorItem.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #GradientColorItem_android_color android:color}</code></td><td></td></tr>
         * <tr><td><code>{@link #GradientColorItem_android_offset android:offset}</code></td><td></td></tr>
         * </table>
         * @see #GradientColorItem_android_color
         * @see #GradientColorItem_android_offset
         */
        public static final int[] GradientColorItem = {
            0x010101a5, 0x01010514
        };
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#color}
         * attribute's value can be found in the {@link #GradientColorItem} array.
         *
         * @attr name android:color
         */
        public static final int GradientColorItem_android_color = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#offset}
         * attribute's value can be found in the {@link #GradientColorItem} array.
         *
         * @attr name android:offset
         */
        public static final int GradientColorItem_android_offset = 1;
    };
}
