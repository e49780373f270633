package com.jalvora.id_270760132013458521.application.util;

/**
 * Gson model of the app JSON: the app's identity, its Parse keys and flags, and its design.
 * Field names are the JSON keys.
 */
public class JsonHelper {

    private String id;
    private String name;
    private String p_key;
    private String p_secret;
    private String auth_type;
    private boolean flag_newstyle;
    /**
     * When true the app reads its modules from the API only; Parse is neither set up nor queried.
     */
    private boolean skip_parse;
    private DesignHelper design;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getP_key() {
        return p_key;
    }

    public String getP_secret() {
        return p_secret;
    }

    /**
     * An app without auth_type lets every user in, so a missing key reads as "".
     */
    public String getAuth_type() {
        return auth_type == null ? "" : auth_type;
    }

    public boolean isFlag_newstyle() {
        return flag_newstyle;
    }

    public boolean shouldFuckParse() {
        return skip_parse;
    }

    public DesignHelper getDesign() {
        return design;
    }

    /**
     * The design: content and menu styling, the splash images and extra CSS for web content.
     */
    public static class DesignHelper {
        private Content content;
        private Menu menu;
        private Splash splash;
        private String css;

        public Content getContent() {
            return content;
        }

        public Menu getMenu() {
            return menu;
        }

        public Splash getSplash() {
            return splash;
        }

        public String getCss() {
            return css;
        }
    }

    public static class Content {
        private Colors colors;
        private Fonts fonts;

        public Colors getColors() {
            return colors;
        }

        public Fonts getFonts() {
            return fonts;
        }
    }

    /**
     * Colours as "#RRGGBB" strings. The menu uses background, text and text_selected.
     */
    public static class Colors {
        private String background;
        private String foreground;
        private String text;
        private String text_selected;
        private String title;
        private String subtitle;
        private String detail;
        private String link;
        private String button_background;
        private String button_text;
        private String topbar_background;
        private String topbar_title;

        public String getBackground() {
            return background;
        }

        public String getForeground() {
            return foreground;
        }

        public String getText() {
            return text;
        }

        public String getText_selected() {
            return text_selected;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getDetail() {
            return detail;
        }

        public String getLink() {
            return link;
        }

        public String getButton_background() {
            return button_background;
        }

        public String getButton_text() {
            return button_text;
        }

        public String getTopbar_background() {
            return topbar_background;
        }

        public String getTopbar_title() {
            return topbar_title;
        }
    }

    public static class Fonts {
        private Font text;
        private Font title;
        private Font subtitle;
        private Font detail;
        private Font button;
        private Font topbar;

        public Font getText() {
            return text;
        }

        public Font getTitle() {
            return title;
        }

        public Font getSubtitle() {
            return subtitle;
        }

        public Font getDetail() {
            return detail;
        }

        public Font getButton() {
            return button;
        }

        public Font getTopbar() {
            return topbar;
        }
    }

    /**
     * A font by its name (a file in assets/fonts, see CustomTextView) and its size in sp.
     */
    public static class Font {
        private String name;
        private int size;

        public String getName() {
            return name;
        }

        public int getSize() {
            return size;
        }
    }

    public static class Menu {
        private String layout;
        private Colors colors;
        private Image logo;
        private BackgroundImage background_image;

        public String getLayout() {
            return layout;
        }

        public Colors getColors() {
            return colors;
        }

        public Image getLogo() {
            return logo;
        }

        public BackgroundImage getBackground_image() {
            return background_image;
        }
    }

    public static class BackgroundImage {
        private Image portrait;
        private Image landscape;

        public Image getPortrait() {
            return portrait;
        }

        public Image getLandscape() {
            return landscape;
        }
    }

    /**
     * Splash items: index 0 is the portrait image, index 1 the landscape one.
     */
    public static class Splash {
        private Image[] items;

        public Image[] getItems() {
            return items;
        }
    }

    public static class Image {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
