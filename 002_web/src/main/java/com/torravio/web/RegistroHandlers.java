package com.torravio.web;

import com.torravio.web.annotations.Handler;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.annotation.HandlesTypes;

/**
 * Recibe del contenedor las clases marcadas con @Handler y las deja, por
 * nombre, en el atributo de contexto que lee ControladorWeb
 */
@HandlesTypes(Handler.class)
public class RegistroHandlers implements ServletContainerInitializer {

	public static final String ATRIBUTO = "com.torravio.web.handlers";

	@Override
	public void onStartup(Set<Class<?>> pClases, ServletContext pContexto) {
		Map<String, Class<?>> handlers = new HashMap<String, Class<?>>();
		if (pClases != null) {
			for (Class<?> clase : pClases) {
				Handler handler = clase.getAnnotation(Handler.class);
				if (handler != null && Proceso.class.isAssignableFrom(clase) && !Modifier.isAbstract(clase.getModifiers())) {
					handlers.put(handler.value(), clase);
				}
			}
		}
		pContexto.setAttribute(ATRIBUTO, handlers);
	}
}
