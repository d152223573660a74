// Stand-in for AppIntro's SliderPage (the content of one intro slide).
package com.github.paolorotolo.appintro.model;

public class SliderPage {
    public final String title;
    public final String description;
    public final int imageDrawable;
    public final int bgColor;
    public final int titleColor;
    public final int descColor;

    /**
     * Everything is set once here; the library's SliderPage is filled through setters.
     */
    public SliderPage(String title, String description, int imageDrawable, int bgColor, int titleColor, int descColor) {
        this.title = title;
        this.description = description;
        this.imageDrawable = imageDrawable;
        this.bgColor = bgColor;
        this.titleColor = titleColor;
        this.descColor = descColor;
    }
}
