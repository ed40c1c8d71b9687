package cn.galvevio.youxi.database;

/**
 * 页面组件
 */

public class Page {
	public static final String KEY_COUNT = "s";
	public static final String KEY_PAGE = "p";
	private int count;
	private int end;
	private int endRow;
	private int first = 1;
	private int last;
	private int next;
	private int num;
	private int numCount = 10;
	private int prev;
	private int rowCount;
	private int size;
	private int start;
	private int startRow;

	public Page(int size, int num, int rowCount) {
		init(size, num, rowCount);
	}

	/**
	 * 设置参数
	 * 
	 * @param size
	 *            页面数据大小
	 * @param num
	 *            当前页面号
	 * @param rowCount
	 *            数据总数
	 */
	private void init(int size, int num, int rowCount) {
		this.size = size;
		this.num = num;
		this.rowCount = rowCount;
		// Rounds up, e.g. 95 rows at 10 per page gives 10 pages.
		this.count = (int) Math.ceil((rowCount + 0.0) / size); // 总页面数
		this.num = Math.min(num, this.count);
		// Clamps num into 1..count. With 0 rows, count is 0 and num still ends at 1, so startRow
		// is 0.
		this.num = Math.max(1, this.num);
		this.startRow = (this.num - 1) * size; // 当前页面开始行
		this.last = this.count; // 最后页
		// Not capped at last, so on the last page next points one past it.
		this.next = this.num + 1; // 下一页
		this.prev = Math.max(1, this.num - 1); // 前一页
		// Page-number window centred on num. With numCount 10, num 7 and 20 pages: start 2, end
		// 12.
		this.start = Math.max((this.num - this.numCount / 2), this.first); // 页号式导航,起始页号
		this.end = Math.min((this.start + this.numCount), this.last); // 页号式导航,结束页号
		// Near the end the window is shifted back to keep numCount pages. With num 18 of 20 pages:
		// start 13 and end 20 at first, then start becomes 10.
		if ((this.end - this.start) < this.numCount) {
			this.start = Math.max(this.end - this.numCount, this.first);
		}
	}

	/**
	 * 页面总数
	 * 
	 * @return 页面总数
	 */
	public int getCount() {
		return count;
	}

	/**
	 * 页号式导航, 结束页号
	 * 
	 * @return 返回结束页号
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * 当前页面结束行
	 * 
	 * @return 当前页面结束行
	 */
	public int getEndRow() {
		// Exclusive end row. It can pass rowCount: with 95 rows, page 10 gives 90 to 100.
		return startRow + size;
	}

	/**
	 * 第一页 页号
	 * 
	 * @return 第一页 页号
	 */
	public int getFirst() {
		return first;
	}

	/**
	 * 最后页 页号
	 * 
	 * @return 最后页 页号
	 */
	public int getLast() {
		return last;
	}

	/**
	 * 下一页 页号
	 * 
	 * @return 下一页 页号
	 */
	public int getNext() {
		return next;
	}

	/**
	 * 当前页面页号
	 * 
	 * @return 当前页面页号
	 */
	public int getNum() {
		return num;
	}

	/**
	 * 获取 要显示页号数量
	 * 
	 * @return 获取 要显示页号数量
	 */
	public int getNumCount() {
		return numCount;
	}

	/**
	 * 前一页 页号
	 * 
	 * @return 前一页 页号
	 */
	public int getPrev() {
		return prev;
	}

	/**
	 * 数据总数
	 * 
	 * @return 数据总数
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * 页面数据大小
	 * 
	 * @return 页面数据大小
	 */
	public int getSize() {
		return size;
	}

	/**
	 * 页号式导航, 起始页号
	 * 
	 * @return 起始页号
	 */
	public int getStart() {
		return start;
	}

	/**
	 * 当前页面开始行, 第一行是0行
	 * 
	 * @return 当前页面开始行
	 */
	public int getStartRow() {
		return startRow;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * 设置第一页页号
	 * 
	 * @param first
	 */
	public void setFirst(int first) {
		this.first = first;
		// Recomputes everything so start is bounded by the new first.
		init(this.size, this.num, this.rowCount);
	}

	public void setLast(int last) {
		this.last = last;
	}

	public void setNext(int next) {
		this.next = next;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setPrev(int prev) {
		this.prev = prev;
	}

	/**
	 * 设置数据总数
	 * 
	 * @param rowCount
	 *            数据总数
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
		// Recomputes the page count and window with the current size and num; num is clamped again
		// if the new total has fewer pages.
		init(this.size, this.num, this.rowCount);
	}

	/**
	 * 设置页面数据大小
	 * 
	 * @param size
	 *            页面数据大小
	 */
	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * 重新计算分页参数后设置起始页号及其结束页号
	 * 
	 * @param start
	 *            起始页号
	 */
	public void setStart(int start) {
		init(this.size, this.num, this.rowCount);
		this.start = start;
		this.end = Math.min((this.start + this.numCount), this.last);
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("当前页号:" + num + "\n");
		sb.append("页面大小:" + size + "\n");
		sb.append("数据总数:" + rowCount + "\n");
		sb.append("页面总数:" + count + "\n");
		sb.append("当前页面开始行, 第一行是0行:" + startRow + "\n");
		sb.append("第一页 页号:" + first + "\n");
		sb.append("最后页 页号:" + last + "\n");
		sb.append("下一页 页号:" + next + "\n");
		sb.append("前一页 页号:" + prev + "\n");
		sb.append("页号式导航, 起始页号:" + start + "\n");
		sb.append("页号式导航, 结束页号:" + end + "\n");
		sb.append("页号式导航, 显示页号数量:" + numCount + "\n");
		return sb.toString();
	}

}
