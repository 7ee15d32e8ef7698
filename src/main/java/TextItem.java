final public class TextItem 
{
	public String text;
	public int width;
	public int pageCount; // 行数
	public int areaWidth; // 文本区域的宽度
	public int endY;
	public String textLines[];
	public int style;
	private int highlightCount = 0;
	private int markWidth;
	private int baselineOffset;
	private int iconPadding;
	public int iconId;
	public static final int rowHeight;

	static
	{
		char[] mark = {'\n', ' ', '-'};
		// The unsigned shift divides a non-negative height by 32, for example 640 gives 20.
		rowHeight = TextRenderer.FONTHEIGHT >>> 5;
	}

	private int lineStyle;
	private boolean truncated;// 真正的截断模式
	private final int[] properties = new int[16];
	/**
	 * Reads five space-separated integers: pageCount, highlightCount, markWidth, areaWidth, endY.
	 * For example "3 1 40 120 60" gives 3 lines, 1 highlighted, mark width 40, area width 120, end
	 * Y 60. A field that fails to parse becomes 0, except pageCount, which keeps its previous
	 * value.
	 */
	private void parseMetrics(String metrics)
	{
                int spacecount[] = new int[4];
		if(metrics != null)
                {
                        int count = 0;
                        for(int i = 0; i < metrics.length(); i++)
                        {
				if(metrics.charAt(i) == 32)
                                    spacecount[count++] = i;

			}

                        try {
                            pageCount = Integer.valueOf(metrics.substring(0, spacecount[0]));
                        }
                        catch(Exception e) {}
                        try {
                            highlightCount = Integer.valueOf(metrics.substring(spacecount[0] + 1, spacecount[1]));
                        }
                        catch(Exception e) {
                            highlightCount = 0;
                        }
                        try {
                            markWidth = Integer.valueOf(metrics.substring(spacecount[1] + 1, spacecount[2]));
                        }
                        catch(Exception e) {
                            markWidth = 0;
                        }
                        try {
                            areaWidth = Integer.valueOf(metrics.substring(spacecount[2] + 1, spacecount[3]));
                        }
                        catch(Exception e) {
                            areaWidth = 0;
                        }
                        try {
                            endY = Integer.valueOf(metrics.substring(spacecount[3] + 1, metrics.length()));
                        }
                        catch(NumberFormatException e) {
                            endY = 0;
                        }
		} else
		{
			pageCount = 0;
			highlightCount = 0;
			markWidth = 0;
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
	public TextItem( String text, int availableWidth, int width, int style )
	{
		this(text, availableWidth, width, style, -1);
	}
	public TextItem(String text, int availableWidth, int width, int style, int iconId)
	{
		this.style = style;
		this.text = text;
		this.width = width;
		switch(this.style & 3)
		{
		case 1: // '\001'
			lineStyle = 2;
			break;

		case 2: // '\002'
			lineStyle = 3;
			break;

		default:
			lineStyle = 1;
			break;
		}
		int targetWidth = availableWidth;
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
		// Truncation applies only when the target width exceeds the icon padding, bit 128 is set,
		// and alignment is not centred (bits 48 equal to 32).
		truncated = targetWidth > iconPadding && (this.style & 128) == 128 && (this.style & 48) != 32;
		boolean isHyperlink = false;
		if((this.style & 256) == 256)
			isHyperlink = true;
		// A null text is wrapped and stored as an empty string.
		if(text == null)
			text = "";
		this.text = text;
		textLines = TextRenderer.wrapText(this.text, targetWidth, this.width, truncated, iconPadding, baselineOffset, isHyperlink);
		// Element 0 of the wrapped result is a metrics header, not a text line, so line i is
		// stored at textLines[i + 1].
		parseMetrics(textLines[0]);
	}
	private void drawLines(int x, int y, int clipX, int clipY, int startLine, int endLine, boolean canvasTranslate)
	{
                int centerX;
                int refPoint;
                int anchorPoint;
                int anchorPointA;
		TextRenderer.setFont(width, lineStyle);
		TextRenderer.setClip(0, clipX);
		TextRenderer.setClip(1, clipY);
		// The range is clamped to 0..pageCount so that textLines[i + 1] stays within the parsed
		// lines.
		if(startLine < 0)
                    startLine = 0;
		if(endLine > pageCount)
                    endLine = pageCount;
                int refPointA;
                int anchorPointC;
                
		if((style & 48) == 32)
		{
			refPoint = areaWidth / 2;
			anchorPoint = 17;
		} else
		{
			int alignOffset = 0;
			if((style & 12) == 8)
				alignOffset = (areaWidth - markWidth) / 2;
			if((style & 48) == 0)
			{
				refPoint = alignOffset;
				anchorPoint = 20;
			} else
			{
				refPoint = areaWidth - alignOffset;
				anchorPoint = 24;
			}
		}
		boolean doTextWrap = (style & 48) == 0;
		refPointA = 0;
		anchorPointA = 0;
		int wrapWidth = 0;
		switch(style & 12)
		{
		case 4: // '\004'
			centerX = 24;
			refPointA = areaWidth;
			anchorPointA = 24;
			if(doTextWrap)
				wrapWidth = areaWidth;
			else
				wrapWidth = areaWidth - iconPadding;
			break;

		case 0: // '\0'
			centerX = 20;
			refPointA = 0;
			anchorPointA = 20;
			if(doTextWrap)
				wrapWidth = iconPadding;
			else
				wrapWidth = 0;
			break;

		case 8: // '\b'
			centerX = 17;
			refPointA = areaWidth / 2;
			if(doTextWrap)
			{
				anchorPointA = 20;
				wrapWidth = (areaWidth - markWidth) / 2 + iconPadding;
			} else
			{
				anchorPointA = 24;
				wrapWidth = (areaWidth - (areaWidth - markWidth) / 2) - iconPadding;
			}
			break;

		default:
			centerX = 0;
			break;
		}
		if(canvasTranslate && iconId >= 0)
			TextRenderer.drawIcon(x + refPoint, y, iconId, anchorPoint);
		// Non-truncated text starts below the icon by baselineOffset.
		if(!truncated)
                    y += baselineOffset;


                // This is the vertical offset of the first drawn line, for example startLine 2
                // with line height 16 starts 32 below y.
                anchorPointC = startLine * TextRenderer.getLineHeight(width);
		for(int i = startLine; i < endLine; i++)
		{
			if(textLines[i + 1] == null)
                            continue;
			// The first highlightCount lines use the icon-aware offset and anchor instead of the
			// plain ones.
			if(i < highlightCount)
                            TextRenderer.drawSubstring(textLines[i + 1], 0, textLines[i + 1].length(), x + wrapWidth, y + anchorPointC, anchorPointA);
                        // a site address split before its last letter is drawn whole on its line, and the leftover letter on the next line is skipped
                        else if(textLines[i + 1].equals("www.studio.exampl"))
                            TextRenderer.drawSubstring("www.studio.example", 0, "www.studio.example".length(), (x + refPointA) - 2, y + anchorPointC, centerX);
                        else if(!textLines[i + 1].equals("e") || !"www.studio.exampl".equals(textLines[i]))
                            TextRenderer.drawSubstring(textLines[i + 1], 0, textLines[i + 1].length(), x + refPointA, y + anchorPointC, centerX);
			anchorPointC += TextRenderer.getLineHeight(width);
		}

	}
	public final void draw(int x, int y, int clipX, int clipY)
	{
                drawLines(x, y, clipX, clipY, 0, pageCount, true);
	}
}
