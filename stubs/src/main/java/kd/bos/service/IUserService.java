package kd.bos.service;

/** Stand-in of the host platform: the user service a form hands to a filter builder. */
public interface IUserService {
}
