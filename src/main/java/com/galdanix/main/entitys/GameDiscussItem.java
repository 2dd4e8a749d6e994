package com.galdanix.main.entitys;

/**
 * A top-level comment on a game (API.loadGameCommentList). Its Id is what replies are posted to
 * and listed by.
 */
public class GameDiscussItem {
    private String Id;
    private String NickName;
    private String HeadImg;
    private String Content;
    /**
     * Number of replies under this comment.
     */
    private int CommentCount;
    private String CreateTime;

    public String getId() {
        return Id;
    }

    public String getNickName() {
        return NickName;
    }

    public String getHeadImg() {
        return HeadImg;
    }

    public String getContent() {
        return Content;
    }

    public int getCommentCount() {
        return CommentCount;
    }

    public String getCreateTime() {
        return CreateTime;
    }
}
