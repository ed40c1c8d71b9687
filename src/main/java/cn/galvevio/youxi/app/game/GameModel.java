/*
 * Holds one game's catalog fields as strings, along with download progress state, and carries them
 * between components as a Parcelable. writeToParcel and CREATOR must keep the same field order,
 * because fields are read back by position and carry no names. Only the catalog fields and msgSent
 * cross a parcel; progress, progressbartext and createTime come back at their defaults.
 */
package cn.galvevio.youxi.app.game;

import android.os.Parcel;
import android.os.Parcelable;

public class GameModel implements Parcelable
{
	/**
	 * Reads the thirteen strings in the order writeToParcel wrote them, then msgSent, which
	 * travels as a string: Boolean.valueOf turns "true" back into true and anything else into
	 * false.
	 */
	public static final Parcelable.Creator<GameModel> CREATOR = new Creator<GameModel>()
	{
		@Override
		public GameModel createFromParcel(Parcel source)
		{
			GameModel model = new GameModel();
			model.aid = source.readString();
			model.bizid = source.readString();
			model.extid = source.readString();
			model.category = source.readString();
			model.size = source.readString();
			model.name = source.readString();
			model.logo = source.readString();
			model.appidentity = source.readString();
			model.description = source.readString();
			model.downloadUrl = source.readString();
			model.kind = source.readString();
			model.score = source.readString();
			model.promoteHelp = source.readString();
			model.msgSent = Boolean.valueOf(source.readString());
			return model;
		}

		@Override
		public GameModel[] newArray(int size)
		{
			return new GameModel[size];
		}
	};
	/**
	 * Every string defaults to empty, and score defaults to "0", so a freshly built model returns
	 * no null strings from its getters.
	 */
	private String aid = "";
	private String bizid = "";
	private String extid = "";
	private String category = "";
	private String size = "";
	private String name = "";
	private String logo = "";
	private String appidentity = "";
	private String description = "";
	private String downloadUrl = "";
	private String kind = "";
	private String score = "0";
	private String promoteHelp = "";

	/**
	 * Not parceled: a model sent through a Bundle or Intent arrives with an empty progressbartext,
	 * createTime 0 and progress 0.
	 */
	private String progressbartext = "";
	private long createTime;

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}

	public int getProgress()
	{
		return progress;
	}

	private int progress = 0;

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public String getProgressbartext()
	{
		return progressbartext;
	}

	public void setProgressbartext(String progressbartext)
	{
		this.progressbartext = progressbartext;
	}

	public String getKind()
	{
		return kind;
	}

	public void setKind(String kind)
	{
		this.kind = kind;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getAppidentity()
	{
		return appidentity;
	}

	public void setAppidentity(String appidentity)
	{
		this.appidentity = appidentity;
	}

	public String getLogo()
	{
		return logo;
	}

	public void setLogo(String logo)
	{
		this.logo = logo;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getExtid()
	{
		return extid;
	}

	public void setExtid(String extid)
	{
		this.extid = extid;
	}

	public String getBizid()
	{
		return bizid;
	}

	public void setBizid(String bizid)
	{
		this.bizid = bizid;
	}

	public String getAid()
	{
		return aid;
	}

	public void setAid(String aid)
	{
		this.aid = aid;
	}

	/**
	 * Two models match when their aid strings are equal, whatever their other fields hold; a null
	 * argument throws NullPointerException.
	 */
	public boolean istheSame(GameModel model)
	{
		return aid.equals(model.getAid());
	}

	@Override
	public int describeContents()
	{
		// Zero, since the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(aid);

		dest.writeString(bizid);
		dest.writeString(extid);
		dest.writeString(category);
		dest.writeString(size);
		dest.writeString(name);
		dest.writeString(logo);
		dest.writeString(appidentity);
		dest.writeString(description);
		dest.writeString(downloadUrl);
		dest.writeString(kind);
		dest.writeString(score);
		dest.writeString(promoteHelp);
		// msgSent is written as "true" or "false", which CREATOR reads back with Boolean.valueOf.
		dest.writeString(String.valueOf(msgSent));
	}

	public String getScore()
	{
		return score;
	}

	public void setScore(String score)
	{
		this.score = score;
	}

	public String getPromoteHelp()
	{
		return promoteHelp;
	}

	public void setPromoteHelp(String promoteHelp)
	{
		this.promoteHelp = promoteHelp;
	}

	public boolean isMsgSent()
	{
		return msgSent;
	}

	public void setMsgSent(boolean msgSent)
	{
		this.msgSent = msgSent;
	}

	/**
	 * 是否发送消息，默认为 false
	 */
	private boolean msgSent = false;
}
