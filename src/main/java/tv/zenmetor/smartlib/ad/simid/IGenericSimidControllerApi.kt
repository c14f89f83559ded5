package tv.zenmetor.smartlib.ad.simid

/**
 * A SIMID controller that an app attaches to a session.
 */
interface IGenericSimidControllerApi {
    val simidControllerName: String
}
