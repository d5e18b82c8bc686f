package com.bridemex.radarbot;

/**
 * Componente que puede procesar la pulsacion de la tecla Back. Si el componente
 * ha procesado el mensaje tiene que devolver true y en caso contrario false.
 */
public interface BackPressHandler {

    /**
     * Se le avisa al componente que se ha pulsado la tecla Back
     * @return true si Back ha sido 'consumida' por el componente
     */
    public boolean onBackPressed();

}
