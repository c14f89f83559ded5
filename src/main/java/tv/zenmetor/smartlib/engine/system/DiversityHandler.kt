/*
 * Declares a class with no state or behavior beyond an empty companion object.
 */
package tv.zenmetor.smartlib.engine.system

class DiversityHandler {

    companion object
}
