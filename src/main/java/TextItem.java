import javax.microedition.lcdui.Graphics;

final public class TextItem 
{
	public String text;
	public int font;
	public int lineCount;
	public int areaWidth; // 文本区域的宽度
	public int endY;
	public String textLines[];
	public int style;
	private int linesBesideIcon = 0;
	private int widestLine;
	private int baselineOffset;
	private int iconPadding;
	public int iconId;
	public static final int rowHeight;

	static
	{
		// The unsigned shift divides a non-negative height by 32, for example 640 gives 20.
		rowHeight = TextRenderer.FONTHEIGHT >>> 5;
	}

	private int lineStyle;
	private boolean besideIcon;
	private final int[] properties = new int[16];
	/**
	 * Reads five space-separated integers: lineCount, linesBesideIcon, widestLine, areaWidth, endY.
	 * For example "3 1 40 120 60" gives 3 lines, 1 beside the icon, widest line 40, area width
	 * 120, end Y 60. A field that fails to parse becomes 0, except lineCount, which keeps its
	 * previous value.
	 */
	private void parseMetrics(String metrics)
	{
                int spaces[] = new int[4];
		if(metrics != null)
                {
                        int count = 0;
                        for(int i = 0; i < metrics.length(); i++)
                        {
				if(metrics.charAt(i) == ' ')
                                    spaces[count++] = i;

			}

                        try {
                            lineCount = Integer.valueOf(metrics.substring(0, spaces[0]));
                        }
                        catch(Exception e) {}
                        try {
                            linesBesideIcon = Integer.valueOf(metrics.substring(spaces[0] + 1, spaces[1]));
                        }
                        catch(Exception e) {
                            linesBesideIcon = 0;
                        }
                        try {
                            widestLine = Integer.valueOf(metrics.substring(spaces[1] + 1, spaces[2]));
                        }
                        catch(Exception e) {
                            widestLine = 0;
                        }
                        try {
                            areaWidth = Integer.valueOf(metrics.substring(spaces[2] + 1, spaces[3]));
                        }
                        catch(Exception e) {
                            areaWidth = 0;
                        }
                        try {
                            endY = Integer.valueOf(metrics.substring(spaces[3] + 1, metrics.length()));
                        }
                        catch(NumberFormatException e) {
                            endY = 0;
                        }
		} else
		{
			lineCount = 0;
			linesBesideIcon = 0;
			widestLine = 0;
                        areaWidth = 0;
                        endY = 0;
		}
	}
	// Width -1 is the box's inner width and style -1 is 0; the font is the box's property 13.
	public TextItem(String text, int availableWidth, DialogBox box, int style)
	{
		this(text, availableWidth == -1 ? box.properties[11] - 2 * DialogBox.PADDING : availableWidth, box.properties[13], style == -1 ? 0 : style);
	}
	public void setProperty(int key, int value)
	{
		properties[key] = value;
	}
	// the height its lines take
	public int getHeight()
	{
		return endY;
	}
	public TextItem( String text, int availableWidth, int font, int style )
	{
		this(text, availableWidth, font, style, -1);
	}
	public TextItem(String text, int availableWidth, int font, int style, int iconId)
	{
		this.style = style;
		this.text = text;
		this.font = font;
		switch(this.style & 3)
		{
		case 1:
			lineStyle = 2;
			break;

		case 2:
			lineStyle = 3;
			break;

		default:
			lineStyle = 1;
			break;
		}
		if(iconId >= 0)
		{
			this.iconId = iconId;
			// The padding is the icon size for index 0 plus one rowHeight gap.
			iconPadding = TextRenderer.getIconSize(iconId, 0) + rowHeight;
			baselineOffset = TextRenderer.getIconSize(iconId, 1);
		} else
		{
			this.iconId = -1;
			iconPadding = 0;
                        baselineOffset = 0;
		}
		// Text flows beside the icon only when the target width exceeds the icon padding, bit 128
		// is set, and the icon is not centred (bits 48 equal to 32).
		besideIcon = availableWidth > iconPadding && (this.style & 128) == 128 && (this.style & 48) != 32;
		boolean isHyperlink = false;
		if((this.style & 256) == 256)
			isHyperlink = true;
		// A null text is wrapped and stored as an empty string.
		if(text == null)
			text = "";
		this.text = text;
		textLines = TextRenderer.wrapText(this.text, availableWidth, this.font, besideIcon, iconPadding, baselineOffset, isHyperlink);
		// Element 0 of the wrapped result is a metrics header, not a text line, so line i is
		// stored at textLines[i + 1].
		parseMetrics(textLines[0]);
	}
	private void drawLines(int x, int y, int clipX, int clipY, int startLine, int endLine, boolean withIcon)
	{
                int lineAnchor;
                int iconX;
                int iconAnchor;
                int besideIconAnchor;
		TextRenderer.setFont(font, lineStyle);
		TextRenderer.setClip(0, clipX);
		TextRenderer.setClip(1, clipY);
		// The range is clamped to 0..lineCount so that textLines[i + 1] stays within the parsed
		// lines.
		if(startLine < 0)
                    startLine = 0;
		if(endLine > lineCount)
                    endLine = lineCount;
                int lineX;
                int lineY;
                
		if((style & 48) == 32)
		{
			iconX = areaWidth / 2;
			iconAnchor = Graphics.TOP | Graphics.HCENTER;
		} else
		{
			int alignOffset = 0;
			if((style & 12) == 8)
				alignOffset = (areaWidth - widestLine) / 2;
			if((style & 48) == 0)
			{
				iconX = alignOffset;
				iconAnchor = Graphics.TOP | Graphics.LEFT;
			} else
			{
				iconX = areaWidth - alignOffset;
				iconAnchor = Graphics.TOP | Graphics.RIGHT;
			}
		}
		boolean iconOnLeft = (style & 48) == 0;
		lineX = 0;
		besideIconAnchor = 0;
		int besideIconX = 0;
		switch(style & 12)
		{
		case 4:
			lineAnchor = Graphics.TOP | Graphics.RIGHT;
			lineX = areaWidth;
			besideIconAnchor = Graphics.TOP | Graphics.RIGHT;
			if(iconOnLeft)
				besideIconX = areaWidth;
			else
				besideIconX = areaWidth - iconPadding;
			break;

		case 0:
			lineAnchor = Graphics.TOP | Graphics.LEFT;
			lineX = 0;
			besideIconAnchor = Graphics.TOP | Graphics.LEFT;
			if(iconOnLeft)
				besideIconX = iconPadding;
			else
				besideIconX = 0;
			break;

		case 8:
			lineAnchor = Graphics.TOP | Graphics.HCENTER;
			lineX = areaWidth / 2;
			if(iconOnLeft)
			{
				besideIconAnchor = Graphics.TOP | Graphics.LEFT;
				besideIconX = (areaWidth - widestLine) / 2 + iconPadding;
			} else
			{
				besideIconAnchor = Graphics.TOP | Graphics.RIGHT;
				besideIconX = (areaWidth - (areaWidth - widestLine) / 2) - iconPadding;
			}
			break;

		default:
			lineAnchor = 0;
			break;
		}
		if(withIcon && iconId >= 0)
			TextRenderer.drawIcon(x + iconX, y, iconId, iconAnchor);
		// Text not beside the icon starts below the icon by baselineOffset.
		if(!besideIcon)
                    y += baselineOffset;


                // This is the vertical offset of the first drawn line, for example startLine 2
                // with line height 16 starts 32 below y.
                lineY = startLine * TextRenderer.getLineHeight(font);
		for(int i = startLine; i < endLine; i++)
		{
			if(textLines[i + 1] == null)
                            continue;
			// The first linesBesideIcon lines use the icon-aware offset and anchor instead of the
			// plain ones.
			if(i < linesBesideIcon)
                            TextRenderer.drawSubstring(textLines[i + 1], 0, textLines[i + 1].length(), x + besideIconX, y + lineY, besideIconAnchor);
                        // a site address split before its last letter is drawn whole on its line, and the leftover letter on the next line is skipped
                        else if(textLines[i + 1].equals("www.studio.exampl"))
                            TextRenderer.drawSubstring("www.studio.example", 0, "www.studio.example".length(), (x + lineX) - 2, y + lineY, lineAnchor);
                        else if(!textLines[i + 1].equals("e") || !"www.studio.exampl".equals(textLines[i]))
                            TextRenderer.drawSubstring(textLines[i + 1], 0, textLines[i + 1].length(), x + lineX, y + lineY, lineAnchor);
			lineY += TextRenderer.getLineHeight(font);
		}

	}
	public final void draw(int x, int y, int clipX, int clipY)
	{
                drawLines(x, y, clipX, clipY, 0, lineCount, true);
	}
}
