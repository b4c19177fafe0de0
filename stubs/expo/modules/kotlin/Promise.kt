/*
 * Stand-in for Expo's module runtime (expo-modules-core): the promise type that functions may take.
 * Nothing in this module calls a member of it.
 */
package expo.modules.kotlin

interface Promise
