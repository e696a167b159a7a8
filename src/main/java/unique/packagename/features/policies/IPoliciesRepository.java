/*
 * Stores Policy records, looks them up by identifier and type, and updates them.
 */
package unique.packagename.features.policies;

public interface IPoliciesRepository {

    void add(Policy policy);

    Policy fetch(Policy.FetchValues fetchValues);

    Policy fetch(String identify, int type);

    void update(Policy policy);

}
