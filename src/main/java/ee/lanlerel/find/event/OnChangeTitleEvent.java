/*
 * Describes a title change: the title comes either as a string resource id or as literal text,
 * never both, together with an optional drawable, a buttons flag, a friend group and a planet icon
 * flag. Unset ids stay 0 and unset objects null, and only the last constructor can hide the planet
 * icon.
 */
package ee.lanlerel.find.event;

import ee.lanlerel.find.domain.Friend;

public class OnChangeTitleEvent {
    public final int titleResId;
    public final String title;
    public final int drawableResId;
    public final boolean shouldShowButtons;
    public final Friend.Group friendGroup;
    public final boolean shouldShowPlanetIcon;

    /**
     * Simplest form: no drawable (0), no group, and the title taken from a resource.
     */
    public OnChangeTitleEvent(int titleResId, boolean shouldShowButtons) {
        this.titleResId = titleResId;
        this.shouldShowButtons = shouldShowButtons;
        this.drawableResId = 0;
        this.friendGroup = null;
        this.title = null;
        shouldShowPlanetIcon = true;
    }

    /**
     * Resource-title form that also carries a drawable and a group; the literal title stays null.
     */
    public OnChangeTitleEvent(int titleResId, int drawableResId, boolean shouldShowButtons, Friend.Group friendGroup) {
        this.titleResId = titleResId;
        this.drawableResId = drawableResId;
        this.friendGroup = friendGroup;
        this.shouldShowButtons = shouldShowButtons;
        this.title = null;
        shouldShowPlanetIcon = true;
    }

    /**
     * Literal-text form; titleResId stays 0, so receivers can tell which title field applies.
     */
    public OnChangeTitleEvent(String title, int drawableResId, boolean shouldShowButtons, Friend.Group friendGroup) {
        this.title = title;
        this.titleResId = 0;
        this.drawableResId = drawableResId;
        this.friendGroup = friendGroup;
        this.shouldShowButtons = shouldShowButtons;
        shouldShowPlanetIcon = true;
    }

    /**
     * Same as the previous form, but the caller chooses whether the planet icon is shown.
     */
    public OnChangeTitleEvent(String title, int drawableResId, boolean shouldShowButtons, Friend.Group friendGroup, boolean shouldShowPlanetIcon) {
        this.title = title;
        this.titleResId = 0;
        this.drawableResId = drawableResId;
        this.friendGroup = friendGroup;
        this.shouldShowButtons = shouldShowButtons;
        this.shouldShowPlanetIcon = shouldShowPlanetIcon;
    }
}
