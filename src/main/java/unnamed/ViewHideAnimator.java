package unnamed;

/**
 * The animator side of ViewHideAnimatorListener (only its type is referenced).
 */
public class ViewHideAnimator {
}
