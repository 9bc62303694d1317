/*
 * Signature check result of a message, with the numeric code that is stored in the header JSON.
 */
package com.gallara.mail.a.message;

public enum SignState {
   Signed(0),
   NotSigned(1),
   Unknown(2),
   SignedButUserNotValidated(3);

   private int code;

   private SignState(int code) {
      this.code = code;
   }

   static SignState fromCode(int code) {
      // Codes 0, 1 and 3 map to their states; any other value, including 2, gives Unknown.
      return code == Signed.code?Signed:(code == NotSigned.code?NotSigned:(code == SignedButUserNotValidated.code?SignedButUserNotValidated:Unknown));
   }

   final int getCode() {
      return this.code;
   }
}
