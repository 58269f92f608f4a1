package eu.valvavia.officemanagement101.extendedclass;

/**
 * Class for "Runnable" methods
 * Runnable is technically for threads, this has a single run(data) function instead
 */
public interface RunnableArg<T>{
    /** Execute this runnable with data */
    void run(T... data);
}
