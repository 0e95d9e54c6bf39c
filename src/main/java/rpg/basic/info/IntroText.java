package rpg.basic.info;

/**
 * The text shown after the party is wiped out in battle (GameMenu screen 8). The right lines
 * come first, right-aligned at x 192 from the top; the left lines follow, left-aligned at x 128
 * from y 42, so there is room for at most 2 right lines and about 14 left lines of up to 15
 * characters.
 */
public class IntroText {

	public static final String[] rightLines = { "江湖路远", "一败何妨" };

	/**
	 * Ten lines now; about 14 fit below y 42, and each must stay within 15 characters or it runs
	 * past the layout.
	 */
	public static final String[] leftLines = { "刀光散尽，", "尘埃落定。", "此番虽败，", "胸中豪气未消。",
			"且收拾行囊，", "养好伤势，", "待到重整旗鼓之日，", "再与群雄一较高下。", "请选择存档，", "重新踏上征程。" };
}
