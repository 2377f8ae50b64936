package com.br.belreren;

public class HomeFeedListViewItem {
    private Long id;
    private String home_feed_profile_imageView, home_feed_profile_name_textView, home_feed_created_textView,
            home_feed_content_textView, home_feed_media_imageView;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHome_feed_profile_imageView() {
        return home_feed_profile_imageView;
    }

    public void setHome_feed_profile_imageView(String home_feed_profile_imageView) {
        this.home_feed_profile_imageView = home_feed_profile_imageView;
    }

    public String getHome_feed_profile_name_textView() {
        return home_feed_profile_name_textView;
    }

    public void setHome_feed_profile_name_textView(String home_feed_profile_name_textView) {
        this.home_feed_profile_name_textView = home_feed_profile_name_textView;
    }

    public String getHome_feed_created_textView() {
        return home_feed_created_textView;
    }

    public void setHome_feed_created_textView(String home_feed_created_textView) {
        this.home_feed_created_textView = home_feed_created_textView;
    }

    public String getHome_feed_content_textView() {
        return home_feed_content_textView;
    }

    public void setHome_feed_content_textView(String home_feed_content_textView) {
        this.home_feed_content_textView = home_feed_content_textView;
    }

    public String getHome_feed_media_imageView() {
        return home_feed_media_imageView;
    }

    public void setHome_feed_media_imageView(String home_feed_media_imageView) {
        this.home_feed_media_imageView = home_feed_media_imageView;
    }
}
