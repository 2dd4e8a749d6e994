package com.galdanix.main.entitys;

/**
 * A reply under a comment (API.commentOnCommentList). ToNickName is set when the reply answers
 * another reply; OpenId is the replier, used as the target of a further reply.
 */
public class GameDiscussChildItem {
    private String OpenId;
    private String NickName;
    private String HeadImg;
    private String ToNickName;
    private String Content;
    private String CreateTime;

    public String getOpenId() {
        return OpenId;
    }

    public String getNickName() {
        return NickName;
    }

    public String getHeadImg() {
        return HeadImg;
    }

    public String getToNickName() {
        return ToNickName;
    }

    public String getContent() {
        return Content;
    }

    public String getCreateTime() {
        return CreateTime;
    }
}
