package com.client;

public final class Menu {
    public String[] items;
    public int width;				// 宽度
    public int height;				// 高度
    public int rowCount;			// 行数
    public int columnCount;			// 列数
    public int maxItemWidth;		// 条目名称的最大宽度
    public int itemHeight;			// 条目名称的高度
    int scrollOffset = 0;
    private int selectedIndex;		// 当前选中索引|默认为0
    private int pageSize;			// 页面大小
    boolean wrapEnabled;
    boolean visible;				// 是否显示
    boolean active;					// 是否启用
    boolean compact;
    public int rowSpacing = 5;

    /**
     * The width and columns arguments are ignored, and a null list is laid out as zero items.
     * padding sets a minimum item width.
     */
    public Menu(String[] items, int width, int height, int rowsVisible, int columns, int padding) {
        this.items = items;
        int len = 0;
        if(items == null){
            len = 0;
        }else{
            len = items.length;
        }
        // 宽度固定为8，列数固定为1
        this.layout(len, 8, height, rowsVisible, 1);
        if (this.maxItemWidth < padding) {
            this.maxItemWidth = padding;
        }
        this.selectedIndex = 0;
    }

    private void layout(int numItems, int width, int height, int rows, int columns) {
        int ITEMPADDING = 1;
        this.width = width;
        this.height = height;
        this.rowCount = rows;
        this.columnCount = columns;
        this.maxItemWidth = 0;
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) {
                int itemWidth = GameCanvas.font.stringWidth(this.items[i]);
                if (itemWidth > this.maxItemWidth) {
                    this.maxItemWidth = GameCanvas.font.stringWidth(this.items[i]);
                }
            }
        }
        // One pixel of padding goes on each side. For example, text 30 pixels wide gives a width
        // of 32.
        this.maxItemWidth += ITEMPADDING * 2;
        this.itemHeight = GameCanvas.lineHeight + ITEMPADDING * 2;
        // This is a ceiling division. For example, 7 items in 2 columns gives 4.
        this.pageSize = numItems / this.columnCount;
        if (this.pageSize * this.columnCount < numItems) {
            pageSize++;
        }
    }
	
    public final int getContentHeight() {
        return itemHeight * rowCount;
    }
}
