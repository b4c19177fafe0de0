/*
 * Stand-in for Expo's module runtime (expo-modules-core): the promise type that functions may take,
 * settled with the function's result.
 */
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
}
