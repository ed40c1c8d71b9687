/*
 * Plain holder for one app_cache row, filled by CacheDBHelper and updated in place by CacheManager
 * after a network success.
 */
package cn.galvevio.youxi.cache;

public class CacheModel {

	private String type; //请求的类型，默认是get，也可以传入post  
	private String url; //请求的url
	private String param; //请求所带的参数
	private String body; //服务端返回的body
	private long lastTime; //记录上次请求的时间，用sqllite的timestamp实现

	public String getBody() {
		return body;
	}

	public long getLastTime() {
		return lastTime;
	}

	public String getParam() {
		return param;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		// Appends json: straight after the parameters with no separator, giving for example get
		// /a?p=2json:{...}.
		StringBuffer loginfo = new StringBuffer();
		loginfo.append(type + " " + url + "?" + param);
		loginfo.append("json:" + body);
		return loginfo.toString();
	}

}
