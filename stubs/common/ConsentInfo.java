// Stand-in for the ad consent SDK (not served): what a consent lookup found. The stand-in finds no
// regulation and no personalization choice (an unknown region).
package common;

public class ConsentInfo {
    public enum RegulationType { GDPR, CCPA, UNKNOWN }

    public enum PersonalizationStatus { PERSONALIZED, NON_PERSONALIZED, UNKNOWN }

    public enum Region { GDPR, CCPA, UNKNOWN }

    public enum Personalization { PERSONALIZED, NON_PERSONALIZED, UNKNOWN }

    public final RegulationType regulationType;
    public final PersonalizationStatus personalizationStatus;

    public ConsentInfo(RegulationType regulationType, PersonalizationStatus personalizationStatus) {
        this.regulationType = regulationType;
        this.personalizationStatus = personalizationStatus;
    }

    public RegulationType getRegulationType() {
        return regulationType;
    }

    public PersonalizationStatus getPersonalizationStatus() {
        return personalizationStatus;
    }

    public Region getRegion() {
        return Region.valueOf(regulationType.name());
    }

    public Personalization getPersonalization() {
        return Personalization.valueOf(personalizationStatus.name());
    }
}
