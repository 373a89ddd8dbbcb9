/*
 * Login steps; showStep builds a fragment only for PhoneNumber and VerificationCode.
 */
package uk.co.dalvebex.wild.ui.login;

public enum LoginStep {Welcome, PhoneNumber, VerificationCode
}
