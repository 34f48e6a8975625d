// Stand-in for the maker's beep_commons library (served by no registry): only what the loader calls.
package tech.dorronix.beep_commons.payment

/** The app's listener for payment results, handed to the payment services. */
interface PaymentResultListener
