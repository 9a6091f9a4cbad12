/*
 * Immutable value holding a driver command: four flags (detener, cerrarSesion, alertarSolicitud,
 * quitarAlerta) and a text. Two actions are equal when all five fields match, the text being
 * compared with a null-safe helper. hashCode mixes the same five fields, so equal actions hash
 * alike. toString prints the fields under the label "Accion".
 */
package app.bridge;

import app.support.AppUtils;

public final class DriverAction {
   public final boolean detener;
   public final boolean cerrarSesion;
   public final boolean alertarSolicitud;
   public final boolean quitarAlerta;
   public final String texto;

   public DriverAction(boolean detener, boolean cerrarSesion, boolean alertarSolicitud, boolean quitarAlerta, String texto) {
      this.detener = detener;
      this.cerrarSesion = cerrarSesion;
      this.alertarSolicitud = alertarSolicitud;
      this.quitarAlerta = quitarAlerta;
      this.texto = texto;
   }

   @Override
   public final String toString() {
      return "Accion(detener=" + this.detener + ", cerrarSesion=" + this.cerrarSesion + ", alertarSolicitud=" + this.alertarSolicitud + ", quitarAlerta=" + this.quitarAlerta + ", texto=" + this.texto + ")";
   }

   @Override
   public final int hashCode() {
      // Each step multiplies the running value by 31 and adds the next field's hash, in
      // declaration order, ending with the text's hash.
      return (((Boolean.hashCode(this.detener) * 31 + Boolean.hashCode(this.cerrarSesion)) * 31 + Boolean.hashCode(this.alertarSolicitud)) * 31 + Boolean.hashCode(this.quitarAlerta)) * 31 + this.texto.hashCode();
   }

   @Override
   public final boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof DriverAction)) {
         return false;
      } else {
         DriverAction action = (DriverAction)other;
         if(this.detener != action.detener) {
            return false;
         } else if(this.cerrarSesion != action.cerrarSesion) {
            return false;
         } else if(this.alertarSolicitud != action.alertarSolicitud) {
            return false;
         } else if(this.quitarAlerta != action.quitarAlerta) {
            return false;
         } else if(!AppUtils.equalsNullSafe(this.texto, action.texto)) {
            return false;
         } else {
            return true;
         }
      }
   }
}
