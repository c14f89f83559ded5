/*
 * String names for the kinds of ad interaction: a click and an accepted invitation.
 */
package tv.zenmetor.smartlib.ad

object AdInteractionType {
    const val CLICK: String = "click"
    const val INVITATION_ACCEPTED: String = "invitationAccept"
}
